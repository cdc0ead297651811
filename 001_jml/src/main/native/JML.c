/*
 * JML.c: the native half of com.fenvetra.jml, bound to JNINativeMethods.
 *
 * A link carries a stream of tokens: function (argument count; the head follows as an expression of
 * its own, then the arguments), integer and real (text), string and symbol (16-bit characters), and
 * end-of-packet markers. A loopback link keeps what is put on it and reads it back. A link between
 * programs is the same link with a transport: puts are framed into an output buffer that a flush
 * sends over TCP on this machine, and a reader thread moves incoming frames into the link's tokens
 * and messages.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <stdio.h>
#include <errno.h>
#include <locale.h>
#include <stdint.h>
#include <strings.h>
#include <time.h>
#include <unistd.h>
#include <poll.h>
#include <spawn.h>
#include <sys/wait.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <arpa/inet.h>
#include <netdb.h>

extern char **environ;

#define FN(ret, name) JNIEXPORT ret JNICALL Java_com_fenvetra_jml_nat_JNINativeMethods_##name

enum { TFUNC = 70, TINT = 43, TREAL = 42, TSTR = 34, TSYM = 35, TEND = 1, TMSG = 77 };
enum { MLEDEAD = 1, MLEGSEQ = 3, MLEOVFL = 7, MLEMEM = 8, MLECONNECT = 10, MLECLOSED = 11, MLENODATA = 16,
       MLEGETEND = 24, MLEABORT = 25, MLEBADPARAM = 29, MLEMODE = 35, MLELAUNCH = 36, MLENOLISTEN = 41,
       MLEBADNAME = 42 };

typedef struct { int kind, argc, len; jchar *s; } Tok;

typedef struct Link {
	pthread_mutex_t mu;       /* guards everything below but fd writes */
	pthread_cond_t cv;        /* tokens arrived, peer closed, or abort */
	int number, loop;
	Tok *t; int base, nt, cap; /* tokens base .. base+nt-1, counted from the link's start */
	int rpos, cur, begun, ptype;
	int *marks, nmarks;       /* read positions, -1 for a free slot */
	int *msgs, nmsg, msgcap;  /* pairs (m, n), oldest first */
	int closed, aborted;
	char *name;
	int fd, lfd; pid_t pid;   /* connection, listening socket, launched program */
	pthread_t reader; int hasreader;
	pthread_mutex_t wmu;      /* serializes writes to fd */
	unsigned char *ob; int on, ocap;
	int adepth, alen, *adims; Tok *aheads; /* array read state */
} Link;

static pthread_mutex_t gmu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t gcv = PTHREAD_COND_INITIALIZER;
static unsigned long msgseq;
static Link **tab;
static int ntab, nextnum, nextenv;
static locale_t cloc;
static jclass nmClass;
static jmethodID nmThrow;

static const char *const packets[] = { "", "InputPacket", "TextPacket", "ReturnPacket",
	"ReturnTextPacket", "MessagePacket", "MenuPacket", "CallPacket", "InputNamePacket",
	"OutputNamePacket", "SyntaxPacket", "DisplayPacket", "DisplayEndPacket", "EvaluatePacket",
	"EnterTextPacket", "EnterExpressionPacket", "ReturnExpressionPacket", "SuspendPacket",
	"ResumePacket", "BeginDialogPacket", "EndDialogPacket", "InputStringPacket" };

static const char *errtext(int code)
{
	switch (code) {
	case 0: return "ok";
	case MLEDEAD: return "link is dead or closed";
	case MLEGSEQ: return "read of the wrong kind of expression";
	case MLEOVFL: return "number does not fit the type read";
	case MLEMEM: return "out of memory";
	case MLECONNECT: return "connection refused";
	case MLECLOSED: return "the other side closed the link";
	case MLENODATA: return "nothing to read";
	case MLEGETEND: return "end of packet reached";
	case MLEABORT: return "read aborted";
	case MLEBADPARAM: return "bad parameter";
	case MLEMODE: return "unknown or missing link mode";
	case MLELAUNCH: return "launched program ended before it connected";
	case MLENOLISTEN: return "cannot listen on the link name";
	case MLEBADNAME: return "bad link name";
	default: return "link error";
	}
}

/* Throws MLException through NativeMethods.JMLThrow, unless an exception is already pending. */
static void fail(JNIEnv *e, int code)
{
	if ((*e)->ExceptionCheck(e))
		return;
	jstring m = (*e)->NewStringUTF(e, errtext(code));
	if (m)
		(*e)->CallStaticVoidMethod(e, nmClass, nmThrow, m, (jint)code);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *e;
	if ((*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_6) != JNI_OK)
		return JNI_ERR;
	jclass c = (*e)->FindClass(e, "com/fenvetra/jml/nat/NativeMethods");
	if (!c)
		return JNI_ERR;
	nmClass = (*e)->NewGlobalRef(e, c);
	nmThrow = (*e)->GetStaticMethodID(e, c, "JMLThrow", "(Ljava/lang/String;I)V");
	cloc = newlocale(LC_ALL_MASK, "C", (locale_t)0);
	return nmThrow ? JNI_VERSION_1_6 : JNI_ERR;
}

/* ---------------------------------------------------------------- tokens */

static Tok *at(Link *l, int i)
{
	return &l->t[i - l->base];
}

static int textual(int k)
{
	return k == TINT || k == TREAL || k == TSTR || k == TSYM;
}

static jchar *dupchars(const jchar *s, int len)
{
	jchar *d = malloc(len * sizeof(jchar) + 1);
	memcpy(d, s, len * sizeof(jchar));
	return d;
}

/* Appends a token to the link's readable tokens, copying its text. Called with l->mu held. */
static void append(Link *l, int kind, int argc, const jchar *s, int len)
{
	if (l->nt == l->cap) {
		l->cap = l->cap ? 2 * l->cap : 64;
		l->t = realloc(l->t, l->cap * sizeof(Tok));
	}
	Tok *t = &l->t[l->nt++];
	t->kind = kind;
	t->argc = argc;
	t->len = len;
	t->s = textual(kind) ? dupchars(s, len) : NULL;
}

/* Frees the tokens that neither the read position nor a live mark still covers. */
static void compact(Link *l)
{
	int lo = l->rpos, i;
	for (i = 0; i < l->nmarks; i++)
		if (l->marks[i] >= 0 && l->marks[i] < lo)
			lo = l->marks[i];
	int d = lo - l->base;
	if (d < 256 && d < l->nt)
		return;
	for (i = 0; i < d; i++)
		free(l->t[i].s);
	memmove(l->t, l->t + d, (l->nt - d) * sizeof(Tok));
	l->nt -= d;
	l->base = lo;
}

static void wr32(unsigned char *p, int v)
{
	p[0] = (unsigned char)(v >> 24); p[1] = (unsigned char)(v >> 16);
	p[2] = (unsigned char)(v >> 8); p[3] = (unsigned char)v;
}

static int rd32(const unsigned char *p)
{
	return (int)((unsigned)p[0] << 24 | (unsigned)p[1] << 16 | (unsigned)p[2] << 8 | p[3]);
}

/* Puts one token: read back on a loopback link, framed for sending otherwise. l->mu held. */
static void emit(Link *l, int kind, int argc, const jchar *s, int len)
{
	l->ptype = 0;
	if (l->loop) {
		append(l, kind, argc, s, len);
		pthread_cond_broadcast(&l->cv);
		return;
	}
	int need = 5 + 2 * len, i;
	if (l->on + need > l->ocap) {
		l->ocap = 2 * (l->on + need) + 256;
		l->ob = realloc(l->ob, l->ocap);
	}
	unsigned char *p = l->ob + l->on;
	*p++ = (unsigned char)kind;
	if (kind == TFUNC)
		wr32(p, argc), p += 4;
	else if (textual(kind)) {
		wr32(p, len), p += 4;
		for (i = 0; i < len; i++)
			*p++ = (unsigned char)(s[i] >> 8), *p++ = (unsigned char)s[i];
	}
	l->on = (int)(p - l->ob);
}

static void emitc(Link *l, int kind, const char *c)
{
	jchar buf[64];
	int n = (int)strlen(c), i;
	for (i = 0; i < n && i < 64; i++)
		buf[i] = (unsigned char)c[i];
	emit(l, kind, 0, buf, i);
}

/* Token text as a C string, for numbers. */
static char *cstr(Tok *t)
{
	char *c = malloc(t->len + 1);
	int i;
	for (i = 0; i < t->len; i++)
		c[i] = t->s[i] < 128 ? (char)t->s[i] : '?';
	c[t->len] = 0;
	return c;
}

static int toint(Tok *t, long long lo, long long hi, long long *out)
{
	char *c = cstr(t), *end;
	errno = 0;
	long long v = strtoll(c, &end, 10);
	int bad = end == c || *end;
	int err = bad ? MLEGSEQ : (errno == ERANGE || v < lo || v > hi) ? MLEOVFL : 0;
	free(c);
	*out = v;
	return err;
}

static double todouble(Tok *t, int single)
{
	char *c = cstr(t);
	double v = single ? strtof_l(c, NULL, cloc) : strtod_l(c, NULL, cloc);
	free(c);
	return v;
}

static void fmtreal(char *buf, double v, int single)
{
	locale_t old = uselocale(cloc);
	snprintf(buf, 40, single ? "%.9g" : "%.17g", v);
	uselocale(old);
}

/* ---------------------------------------------------------------- handles */

static Link *newlink(int loop)
{
	Link *l = calloc(1, sizeof(Link));
	pthread_mutex_init(&l->mu, NULL);
	pthread_mutex_init(&l->wmu, NULL);
	pthread_cond_init(&l->cv, NULL);
	l->loop = loop;
	l->fd = l->lfd = -1;
	l->name = strdup("loopback");
	return l;
}

/* Enters the link into the handle table; the handle is its slot plus one. */
static jint enter(Link *l)
{
	int i;
	pthread_mutex_lock(&gmu);
	l->number = ++nextnum;
	for (i = 0; i < ntab && tab[i]; i++)
		;
	if (i == ntab) {
		ntab = ntab ? 2 * ntab : 16;
		tab = realloc(tab, ntab * sizeof(Link *));
		memset(tab + i, 0, (ntab - i) * sizeof(Link *));
	}
	tab[i] = l;
	pthread_mutex_unlock(&gmu);
	return i + 1;
}

static Link *find(JNIEnv *e, jint lp, int throwit)
{
	Link *l = NULL;
	pthread_mutex_lock(&gmu);
	if (lp > 0 && lp <= ntab)
		l = tab[lp - 1];
	pthread_mutex_unlock(&gmu);
	if (!l && throwit)
		fail(e, MLEDEAD);
	return l;
}

static void dropstate(Link *l)
{
	int i;
	for (i = 0; i < l->adepth; i++)
		free(l->aheads[i].s);
	free(l->adims);
	free(l->aheads);
	l->adims = NULL;
	l->aheads = NULL;
	l->adepth = 0;
}

static void *reap(void *p)
{
	waitpid((pid_t)(intptr_t)p, NULL, 0);
	return NULL;
}

static void freelink(Link *l)
{
	int i;
	if (l->fd >= 0)
		shutdown(l->fd, SHUT_RDWR);
	if (l->hasreader)
		pthread_join(l->reader, NULL);
	if (l->fd >= 0)
		close(l->fd);
	if (l->lfd >= 0)
		close(l->lfd);
	if (l->pid > 0 && waitpid(l->pid, NULL, WNOHANG) == 0) {
		pthread_t t;
		if (pthread_create(&t, NULL, reap, (void *)(intptr_t)l->pid) == 0)
			pthread_detach(t);
	}
	for (i = 0; i < l->nt; i++)
		free(l->t[i].s);
	dropstate(l);
	free(l->t); free(l->marks); free(l->msgs); free(l->name); free(l->ob);
	pthread_mutex_destroy(&l->mu);
	pthread_mutex_destroy(&l->wmu);
	pthread_cond_destroy(&l->cv);
	free(l);
}

/* ---------------------------------------------------------------- transport */

static void pushmsg(Link *l, int m, int n)
{
	pthread_mutex_lock(&l->mu);
	if (l->nmsg == l->msgcap) {
		l->msgcap = l->msgcap ? 2 * l->msgcap : 8;
		l->msgs = realloc(l->msgs, 2 * l->msgcap * sizeof(int));
	}
	l->msgs[2 * l->nmsg] = m;
	l->msgs[2 * l->nmsg + 1] = n;
	l->nmsg++;
	pthread_mutex_unlock(&l->mu);
	pthread_mutex_lock(&gmu);
	msgseq++;
	pthread_cond_broadcast(&gcv);
	pthread_mutex_unlock(&gmu);
}

/* Size of the frame at p when n bytes are there; 0 when unknown yet, -1 for a bad frame. */
static long framelen(const unsigned char *p, long n)
{
	if (n < 1)
		return 0;
	if (*p == TEND)
		return 1;
	if (n < 5)
		return 0;
	if (*p == TFUNC)
		return 5;
	if (*p == TMSG)
		return 9;
	if (textual(*p))
		return 5 + 2L * rd32(p + 1);
	return -1;
}

/* One reader thread a connection: moves incoming frames into tokens and messages. No JNI here. */
static void *reader(void *arg)
{
	Link *l = arg;
	unsigned char *b = NULL;
	long n = 0, cap = 0, off, f;
	for (;;) {
		if (cap - n < 65536)
			cap = 2 * cap + 65536, b = realloc(b, cap);
		ssize_t r = recv(l->fd, b + n, cap - n, 0);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0)
			break;
		n += r;
		off = 0;
		pthread_mutex_lock(&l->mu);
		while ((f = framelen(b + off, n - off)) > 0 && f <= n - off) {
			unsigned char *p = b + off;
			if (*p == TMSG) {
				pthread_mutex_unlock(&l->mu);
				pushmsg(l, rd32(p + 1), rd32(p + 5));
				pthread_mutex_lock(&l->mu);
			} else if (textual(*p)) {
				int len = rd32(p + 1), i;
				jchar *s = malloc(len * sizeof(jchar) + 1);
				for (i = 0; i < len; i++)
					s[i] = (jchar)(p[5 + 2 * i] << 8 | p[6 + 2 * i]);
				append(l, *p, 0, s, len);
				free(s);
			} else
				append(l, *p, *p == TFUNC ? rd32(p + 1) : 0, NULL, 0);
			off += f;
		}
		pthread_cond_broadcast(&l->cv);
		pthread_mutex_unlock(&l->mu);
		memmove(b, b + off, n - off);
		n -= off;
		if (f < 0)
			break;
	}
	free(b);
	pthread_mutex_lock(&l->mu);
	l->closed = 1;
	pthread_cond_broadcast(&l->cv);
	pthread_mutex_unlock(&l->mu);
	return NULL;
}

static int connected(Link *l, int fd)
{
	int one = 1;
	setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
	l->fd = fd;
	l->hasreader = pthread_create(&l->reader, NULL, reader, l) == 0;
	return l->hasreader ? 0 : MLEMEM;
}

/* Accepts the peer of a listening or launched link; waits for it unless wait is 0. */
static int acceptpeer(Link *l, int wait)
{
	for (;;) {
		struct pollfd p = { l->lfd, POLLIN, 0 };
		int r = poll(&p, 1, wait ? 100 : 0);
		if (r > 0) {
			int fd = accept4(l->lfd, NULL, NULL, SOCK_CLOEXEC);
			if (fd >= 0) {
				int taken = 0;
				pthread_mutex_lock(&l->mu);
				if (l->fd < 0)
					taken = 1, connected(l, fd);
				pthread_mutex_unlock(&l->mu);
				if (!taken)
					close(fd);
				return 0;
			}
		}
		if (!wait || l->fd >= 0)
			return 0;
		if (l->pid > 0 && waitpid(l->pid, NULL, WNOHANG) == l->pid) {
			l->pid = 0;
			p.revents = 0;
			if (poll(&p, 1, 0) <= 0)
				return MLELAUNCH;
		}
		pthread_mutex_lock(&l->mu);
		r = l->aborted;
		l->aborted = 0;
		pthread_mutex_unlock(&l->mu);
		if (r)
			return MLEABORT;
	}
}

/* Sends what was put. Connects first: a listening link accepts its peer, waiting when wait is 1. */
static int sendout(Link *l, int wait)
{
	int err = 0;
	if (l->loop)
		return 0;
	if (l->fd < 0 && l->lfd >= 0 && (err = acceptpeer(l, wait)))
		return err;
	if (l->fd < 0)
		return 0;
	pthread_mutex_lock(&l->wmu);
	pthread_mutex_lock(&l->mu);
	unsigned char *b = l->ob;
	int n = l->on, off = 0;
	l->ob = NULL;
	l->on = l->ocap = 0;
	pthread_mutex_unlock(&l->mu);
	while (off < n) {
		ssize_t r = send(l->fd, b + off, n - off, MSG_NOSIGNAL);
		if (r < 0 && errno == EINTR)
			continue;
		if (r <= 0) {
			err = MLECLOSED;
			break;
		}
		off += r;
	}
	pthread_mutex_unlock(&l->wmu);
	free(b);
	return err;
}

static int listenon(Link *l, int port)
{
	struct sockaddr_in a;
	socklen_t n = sizeof a;
	int one = 1, fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC | SOCK_NONBLOCK, 0);
	memset(&a, 0, sizeof a);
	a.sin_family = AF_INET;
	a.sin_port = htons((unsigned short)port);
	a.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
	setsockopt(fd, SOL_SOCKET, SO_REUSEADDR, &one, sizeof one);
	if (fd < 0 || bind(fd, (struct sockaddr *)&a, sizeof a) || listen(fd, 4)
	    || getsockname(fd, (struct sockaddr *)&a, &n)) {
		if (fd >= 0)
			close(fd);
		return MLENOLISTEN;
	}
	l->lfd = fd;
	char buf[16];
	snprintf(buf, sizeof buf, "%d", ntohs(a.sin_port));
	free(l->name);
	l->name = strdup(buf);
	return 0;
}

static int connectto(Link *l, int port, const char *host)
{
	struct addrinfo hints, *res = NULL;
	char ps[16];
	memset(&hints, 0, sizeof hints);
	hints.ai_family = AF_INET;
	hints.ai_socktype = SOCK_STREAM;
	snprintf(ps, sizeof ps, "%d", port);
	if (getaddrinfo(host ? host : "127.0.0.1", ps, &hints, &res))
		return MLEBADNAME;
	int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0), r;
	do
		r = connect(fd, res->ai_addr, res->ai_addrlen);
	while (r < 0 && errno == EINTR);
	freeaddrinfo(res);
	if (fd < 0 || r < 0) {
		if (fd >= 0)
			close(fd);
		return MLECONNECT;
	}
	free(l->name);
	l->name = strdup(ps);
	return connected(l, fd);
}

/* Listens on a free port and starts cmd with the link's name and mode added. */
static int launch(Link *l, const char *cmd)
{
	int err = listenon(l, 0);
	if (err)
		return err;
	size_t n = strlen(cmd) + 64;
	char *full = malloc(n);
	snprintf(full, n, "%s -linkname %s -linkmode connect", cmd, l->name);
	char *argv[] = { "/bin/sh", "-c", full, NULL };
	err = posix_spawn(&l->pid, "/bin/sh", NULL, NULL, argv, environ) ? MLELAUNCH : 0;
	free(full);
	return err;
}

/* A port, or port@host; 0 with an empty name. */
static int parsename(const char *s, int *port, char **host)
{
	char *end;
	*host = NULL;
	if (!s || !*s) {
		*port = 0;
		return 0;
	}
	long v = strtol(s, &end, 10);
	if (end == s || v < 0 || v > 65535 || (*end && *end != '@') || (*end == '@' && !end[1]))
		return MLEBADNAME;
	*port = (int)v;
	if (*end == '@')
		*host = end + 1;
	return 0;
}

/* Opens as -linkmode and -linkname say; other arguments are ignored. */
static jint openargs(JNIEnv *e, int argc, char **argv)
{
	const char *mode = NULL, *name = NULL;
	char *host = NULL;
	int i, port = 0, err;
	for (i = 0; i + 1 < argc; i++) {
		if (!strcasecmp(argv[i], "-linkmode"))
			mode = argv[++i];
		else if (!strcasecmp(argv[i], "-linkname"))
			name = argv[++i];
	}
	if (mode && !strcasecmp(mode, "loopback"))
		return enter(newlink(1));
	int listen = mode && !strcasecmp(mode, "listen"), conn = mode && !strcasecmp(mode, "connect");
	int launching = mode && !strcasecmp(mode, "launch");
	if (!listen && !conn && !launching)
		err = MLEMODE;
	else if (launching)
		err = name && *name ? 0 : MLEBADNAME;
	else
		err = parsename(name, &port, &host);
	if (!err && conn && !port)
		err = MLEBADNAME;
	if (err) {
		fail(e, err);
		return 0;
	}
	Link *l = newlink(0);
	err = listen ? listenon(l, port) : conn ? connectto(l, port, host) : launch(l, name);
	if (err) {
		freelink(l);
		fail(e, err);
		return 0;
	}
	return enter(l);
}

/* ---------------------------------------------------------------- reading */

/* Makes token i readable, waiting on a link between programs when wait is 1. l->mu held. */
static int avail(Link *l, int i, int wait)
{
	while (i >= l->base + l->nt) {
		if (!wait || l->loop)
			return MLENODATA;
		if (l->aborted) {
			l->aborted = 0;
			return MLEABORT;
		}
		if (l->closed)
			return MLECLOSED;
		pthread_cond_wait(&l->cv, &l->mu);
	}
	return 0;
}

/* Number of tokens of the whole expression at i, or minus an error code. */
static int span(Link *l, int i, int wait)
{
	int err = avail(l, i, wait), n = 1, k;
	if (err)
		return -err;
	if (at(l, i)->kind == TEND)
		return -MLEGETEND;
	if (at(l, i)->kind != TFUNC)
		return 1;
	int argc = at(l, i)->argc;
	for (k = 0; k <= argc; k++) {
		int m = span(l, i + n, wait);
		if (m < 0)
			return m;
		n += m;
	}
	return n;
}

/* Prepares a read: connects, sends what was put, and locks the link. */
static Link *rd(JNIEnv *e, jint lp)
{
	Link *l = find(e, lp, 1);
	if (!l)
		return NULL;
	int err = sendout(l, 1);
	if (err) {
		fail(e, err);
		return NULL;
	}
	pthread_mutex_lock(&l->mu);
	return l;
}

static void done(JNIEnv *e, Link *l, int err)
{
	compact(l);
	pthread_mutex_unlock(&l->mu);
	if (err)
		fail(e, err);
}

/* Type of the token at the read position. */
static int peek(Link *l, int *err)
{
	*err = avail(l, l->rpos, 1);
	if (*err)
		return 0;
	int k = at(l, l->rpos)->kind;
	if (k == TEND)
		*err = MLEGETEND;
	return *err ? 0 : k;
}

/* The token at the read position when it is of kind a or b, else NULL with an error. */
static Tok *take(Link *l, int *err, int a, int b, int c)
{
	int k = peek(l, err);
	if (*err)
		return NULL;
	if (k != a && k != b && k != c) {
		*err = MLEGSEQ;
		return NULL;
	}
	return at(l, l->rpos);
}

static void consume(Link *l, int n)
{
	l->rpos += n;
	l->cur = 0;
	l->begun = 1;
}

/* Discards the rest of the packet through its end marker. */
static int skippacket(Link *l)
{
	for (;;) {
		int err = avail(l, l->rpos, 1);
		if (err)
			return err == MLENODATA ? 0 : err;
		if (at(l, l->rpos++)->kind == TEND)
			break;
	}
	l->begun = 0;
	l->cur = 0;
	return 0;
}

FN(void, checkNativeMethod)(JNIEnv *e, jobject o)
{
}

FN(jstring, getNativeVersion)(JNIEnv *e, jobject o)
{
	return (*e)->NewStringUTF(e, "1.0.0.28");
}

FN(jint, JMLInitialize)(JNIEnv *e, jobject o)
{
	pthread_mutex_lock(&gmu);
	int id = ++nextenv;
	pthread_mutex_unlock(&gmu);
	return id;
}

FN(void, JMLDeinitialize)(JNIEnv *e, jobject o, jint gp)
{
}

FN(void, JMLMessageWait)(JNIEnv *e, jobject o, jint gp, jint ms)
{
	struct timespec ts;
	clock_gettime(CLOCK_REALTIME, &ts);
	ts.tv_sec += ms / 1000;
	ts.tv_nsec += (ms % 1000) * 1000000L;
	if (ts.tv_nsec >= 1000000000L)
		ts.tv_sec++, ts.tv_nsec -= 1000000000L;
	pthread_mutex_lock(&gmu);
	unsigned long seq = msgseq;
	while (msgseq == seq && pthread_cond_timedwait(&gcv, &gmu, &ts) != ETIMEDOUT)
		;
	pthread_mutex_unlock(&gmu);
}

FN(jstring, JMLErrorString)(JNIEnv *e, jobject o, jint lp, jint code)
{
	return (*e)->NewStringUTF(e, errtext(code));
}

FN(jint, JMLOpenArgv)(JNIEnv *e, jobject o, jint gp, jobjectArray argv)
{
	int n = argv ? (*e)->GetArrayLength(e, argv) : 0, i;
	char **a = calloc(n + 1, sizeof(char *));
	for (i = 0; i < n; i++) {
		jstring s = (*e)->GetObjectArrayElement(e, argv, i);
		const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
		a[i] = strdup(c ? c : "");
		if (c)
			(*e)->ReleaseStringUTFChars(e, s, c);
	}
	jint lp = openargs(e, n, a);
	for (i = 0; i < n; i++)
		free(a[i]);
	free(a);
	return lp;
}

/* Splits s into words, single or double quotes holding a word together. */
static jint openstring(JNIEnv *e, const char *s)
{
	char *buf = strdup(s), *w = buf, **a = calloc(strlen(s) / 2 + 2, sizeof(char *));
	int n = 0, q = 0, inword = 0;
	for (; *s; s++) {
		if (q ? *s == q : (*s == '"' || *s == '\'')) {
			q = q ? 0 : *s;
			if (!inword)
				a[n++] = w, inword = 1;
		} else if (!q && (*s == ' ' || *s == '\t' || *s == '\n')) {
			if (inword)
				*w++ = 0, inword = 0;
		} else {
			if (!inword)
				a[n++] = w, inword = 1;
			*w++ = *s;
		}
	}
	*w = 0;
	jint lp = openargs(e, n, a);
	free(a);
	free(buf);
	return lp;
}

FN(jint, JMLOpenString)(JNIEnv *e, jobject o, jint gp, jstring s)
{
	const char *c = s ? (*e)->GetStringUTFChars(e, s, NULL) : NULL;
	jint lp = openstring(e, c ? c : "");
	if (c)
		(*e)->ReleaseStringUTFChars(e, s, c);
	return lp;
}

FN(jint, JMLLoopbackOpen)(JNIEnv *e, jobject o, jint gp)
{
	return enter(newlink(1));
}

FN(jint, JMLOpenFrontEnd)(JNIEnv *e, jobject o, jint gp)
{
	return openstring(e, "-linkmode launch -linkname 'Mathematica -mathlink'");
}

FN(jint, JMLOpenKernel)(JNIEnv *e, jobject o, jint gp)
{
	return openstring(e, "-linkmode launch -linkname 'MathKernel -mathlink'");
}

FN(jstring, JMLName)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = find(e, lp, 0);
	if (!l)
		return NULL;
	pthread_mutex_lock(&l->mu);
	jstring s = (*e)->NewStringUTF(e, l->name);
	pthread_mutex_unlock(&l->mu);
	return s;
}

FN(jint, JMLNumber)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = find(e, lp, 0);
	return l ? l->number : 0;
}

FN(void, JMLSetName)(JNIEnv *e, jobject o, jint lp, jstring name)
{
	Link *l = find(e, lp, 0);
	if (!l || !name)
		return;
	const char *c = (*e)->GetStringUTFChars(e, name, NULL);
	if (!c)
		return;
	pthread_mutex_lock(&l->mu);
	free(l->name);
	l->name = strdup(c);
	pthread_mutex_unlock(&l->mu);
	(*e)->ReleaseStringUTFChars(e, name, c);
}

/* Connects (waiting for the peer when wait is 1) and sends what was put. */
static void sendlink(JNIEnv *e, jint lp, int wait)
{
	Link *l = find(e, lp, 1);
	int err = l ? sendout(l, wait) : 0;
	if (err)
		fail(e, err);
}

FN(void, JMLActivate)(JNIEnv *e, jobject o, jint lp)
{
	sendlink(e, lp, 1);
}

FN(void, JMLClose)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = NULL;
	pthread_mutex_lock(&gmu);
	if (lp > 0 && lp <= ntab)
		l = tab[lp - 1], tab[lp - 1] = NULL;
	pthread_mutex_unlock(&gmu);
	if (l)
		freelink(l);
}

FN(void, JMLAbort)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = find(e, lp, 0);
	if (!l)
		return;
	pthread_mutex_lock(&l->mu);
	l->aborted = 1;
	pthread_cond_broadcast(&l->cv);
	pthread_mutex_unlock(&l->mu);
}

FN(jboolean, JMLReady)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = find(e, lp, 0);
	if (!l)
		return JNI_FALSE;
	pthread_mutex_lock(&l->mu);
	int r = l->rpos < l->base + l->nt;
	pthread_mutex_unlock(&l->mu);
	return r ? JNI_TRUE : JNI_FALSE;
}

FN(jint, JMLGetNext)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = rd(e, lp);
	if (!l)
		return 0;
	int err = 0;
	if (l->cur)
		l->rpos++, l->begun = 1;
	int k = peek(l, &err);
	l->cur = !err;
	done(e, l, err);
	return k;
}

FN(jint, JMLGetType)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = rd(e, lp);
	if (!l)
		return 0;
	int err, k = peek(l, &err);
	done(e, l, err);
	return k;
}

FN(jint, JMLGetRawType)(JNIEnv *e, jobject o, jint lp)
{
	return Java_com_fenvetra_jml_nat_JNINativeMethods_JMLGetType(e, o, lp);
}

FN(jint, JMLGetArgCount)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = rd(e, lp);
	if (!l)
		return 0;
	int err, n = 0;
	Tok *t = take(l, &err, TFUNC, TFUNC, TFUNC);
	if (t)
		n = t->argc, consume(l, 1);
	done(e, l, err);
	return n;
}

FN(void, JMLNewPacket)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = rd(e, lp);
	if (l)
		done(e, l, l->begun ? skippacket(l) : 0);
}

FN(jint, JMLNextPacket)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = rd(e, lp);
	if (!l)
		return 0;
	int err = l->begun ? skippacket(l) : 0, code = 0, i;
	while (!err && !(err = avail(l, l->rpos, 1)) && at(l, l->rpos)->kind == TEND)
		l->rpos++;
	if (!err && at(l, l->rpos)->kind == TFUNC) {
		consume(l, 1);
		err = avail(l, l->rpos, 1);
		Tok *h = err ? NULL : at(l, l->rpos);
		if (h && h->kind == TSYM) {
			char *c = cstr(h);
			for (i = 1; i < (int)(sizeof packets / sizeof *packets); i++)
				if (!strcmp(c, packets[i]))
					code = i;
			free(c);
			consume(l, 1);
		}
	} else if (!err)
		l->begun = 1;
	done(e, l, err);
	return code;
}

static Link *wr(JNIEnv *e, jint lp)
{
	Link *l = find(e, lp, 1);
	if (l)
		pthread_mutex_lock(&l->mu);
	return l;
}

static void wdone(Link *l)
{
	pthread_mutex_unlock(&l->mu);
}

FN(void, JMLPutNext)(JNIEnv *e, jobject o, jint lp, jint type)
{
	Link *l = wr(e, lp);
	if (l)
		l->ptype = type, wdone(l);
}

FN(void, JMLPutType)(JNIEnv *e, jobject o, jint lp, jint type)
{
	Java_com_fenvetra_jml_nat_JNINativeMethods_JMLPutNext(e, o, lp, type);
}

FN(void, JMLPutArgCount)(JNIEnv *e, jobject o, jint lp, jint argc)
{
	Link *l = wr(e, lp);
	if (l)
		emit(l, TFUNC, argc, NULL, 0), wdone(l);
}

FN(void, JMLEndPacket)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = wr(e, lp);
	if (l)
		emit(l, TEND, 0, NULL, 0), wdone(l);
}

FN(void, JMLFlush)(JNIEnv *e, jobject o, jint lp)
{
	sendlink(e, lp, 0);
}

FN(jint, JMLGetInteger)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = rd(e, lp);
	if (!l)
		return 0;
	int err;
	long long v = 0;
	Tok *t = take(l, &err, TINT, TINT, TINT);
	if (t && !(err = toint(t, INT32_MIN, INT32_MAX, &v)))
		consume(l, 1);
	done(e, l, err);
	return (jint)v;
}

static double getreal(JNIEnv *e, jint lp, int single)
{
	Link *l = rd(e, lp);
	if (!l)
		return 0;
	int err;
	double v = 0;
	Tok *t = take(l, &err, TREAL, TINT, TREAL);
	if (t)
		v = todouble(t, single), consume(l, 1);
	done(e, l, err);
	return v;
}

FN(jdouble, JMLGetDouble)(JNIEnv *e, jobject o, jint lp)
{
	return getreal(e, lp, 0);
}

FN(jfloat, JMLGetFloat)(JNIEnv *e, jobject o, jint lp)
{
	return (jfloat)getreal(e, lp, 1);
}

static jstring readtext(JNIEnv *e, jint lp, int a, int b, int c)
{
	Link *l = rd(e, lp);
	if (!l)
		return NULL;
	int err;
	jstring s = NULL;
	Tok *t = take(l, &err, a, b, c);
	if (t && (s = (*e)->NewString(e, t->s, t->len)))
		consume(l, 1);
	done(e, l, err);
	return s;
}

FN(jstring, JMLGetString)(JNIEnv *e, jobject o, jint lp)
{
	return readtext(e, lp, TSTR, TINT, TREAL);
}

FN(jstring, JMLGetSymbol)(JNIEnv *e, jobject o, jint lp)
{
	return readtext(e, lp, TSYM, TSYM, TSYM);
}

FN(jint, JMLGet8BitCharacters)(JNIEnv *e, jobject o, jint lp, jbyteArray buf, jint count)
{
	Link *l = rd(e, lp);
	if (!l)
		return 0;
	int err, n = 0, i;
	Tok *t = take(l, &err, TSTR, TSTR, TSTR);
	if (t) {
		n = t->len;
		if (buf) {
			int m = (*e)->GetArrayLength(e, buf);
			jbyte *b = malloc(n + 1);
			for (i = 0; i < n; i++)
				b[i] = (jbyte)t->s[i];
			(*e)->SetByteArrayRegion(e, buf, 0, m < n ? m : n, b);
			free(b);
			consume(l, 1);
		}
	}
	done(e, l, err);
	return n;
}

FN(void, JMLPutInteger)(JNIEnv *e, jobject o, jint lp, jint v)
{
	char buf[16];
	Link *l = wr(e, lp);
	if (!l)
		return;
	snprintf(buf, sizeof buf, "%d", (int)v);
	emitc(l, TINT, buf);
	wdone(l);
}

static void putreal(JNIEnv *e, jint lp, double v, int single)
{
	char buf[40];
	Link *l = wr(e, lp);
	if (!l)
		return;
	fmtreal(buf, v, single);
	emitc(l, TREAL, buf);
	wdone(l);
}

FN(void, JMLPutDouble)(JNIEnv *e, jobject o, jint lp, jdouble v)
{
	putreal(e, lp, v, 0);
}

FN(void, JMLPutFloat)(JNIEnv *e, jobject o, jint lp, jfloat v)
{
	putreal(e, lp, v, 1);
}

/* Puts a string as the kind that putType chose (integer, real, symbol), a string otherwise. */
static void puttext(JNIEnv *e, jint lp, jstring s, int sym)
{
	Link *l = find(e, lp, 1);
	if (!l)
		return;
	const jchar *c = s ? (*e)->GetStringChars(e, s, NULL) : NULL;
	int n = s ? (*e)->GetStringLength(e, s) : 0;
	pthread_mutex_lock(&l->mu);
	int k = sym ? TSYM : (l->ptype == TINT || l->ptype == TREAL || l->ptype == TSYM) ? l->ptype : TSTR;
	emit(l, k, 0, c, n);
	wdone(l);
	if (c)
		(*e)->ReleaseStringChars(e, s, c);
}

FN(void, JMLPutString)(JNIEnv *e, jobject o, jint lp, jstring s)
{
	puttext(e, lp, s, 0);
}

FN(void, JMLPutSymbol)(JNIEnv *e, jobject o, jint lp, jstring s)
{
	puttext(e, lp, s, 1);
}

FN(void, JMLPutByteString)(JNIEnv *e, jobject o, jint lp, jbyteArray buf)
{
	Link *l = find(e, lp, 1);
	if (!l)
		return;
	int n = buf ? (*e)->GetArrayLength(e, buf) : 0, i;
	jbyte *b = malloc(n + 1);
	jchar *s = malloc(n * sizeof(jchar) + 1);
	if (n)
		(*e)->GetByteArrayRegion(e, buf, 0, n, b);
	for (i = 0; i < n; i++)
		s[i] = (unsigned char)b[i];
	pthread_mutex_lock(&l->mu);
	emit(l, TSTR, 0, s, n);
	wdone(l);
	free(b);
	free(s);
}

/* ---------------------------------------------------------------- messages */

FN(jboolean, JMLMessageReady)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = find(e, lp, 0);
	if (!l)
		return JNI_FALSE;
	pthread_mutex_lock(&l->mu);
	int r = l->nmsg > 0;
	pthread_mutex_unlock(&l->mu);
	return r ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, JMLGetMessage)(JNIEnv *e, jobject o, jint lp, jintArray out)
{
	Link *l = find(e, lp, 0);
	if (!l)
		return JNI_FALSE;
	jint m[2];
	pthread_mutex_lock(&l->mu);
	int r = l->nmsg > 0;
	if (r) {
		m[0] = l->msgs[0];
		m[1] = l->msgs[1];
		memmove(l->msgs, l->msgs + 2, 2 * (--l->nmsg) * sizeof(int));
	}
	pthread_mutex_unlock(&l->mu);
	if (r)
		(*e)->SetIntArrayRegion(e, out, 0, 2, m);
	return r ? JNI_TRUE : JNI_FALSE;
}

FN(jboolean, JMLPutMessage)(JNIEnv *e, jobject o, jint lp, jint m)
{
	Link *l = find(e, lp, 0);
	unsigned char f[9];
	if (!l)
		return JNI_FALSE;
	if (l->loop) {
		pushmsg(l, m, 0);
		return JNI_TRUE;
	}
	if (l->fd < 0 && l->lfd >= 0)
		acceptpeer(l, 0);
	if (l->fd < 0)
		return JNI_FALSE;
	f[0] = TMSG;
	wr32(f + 1, m);
	wr32(f + 5, 0);
	pthread_mutex_lock(&l->wmu);
	ssize_t r = send(l->fd, f, 9, MSG_NOSIGNAL);
	pthread_mutex_unlock(&l->wmu);
	return r == 9 ? JNI_TRUE : JNI_FALSE;
}

/* ---------------------------------------------------------------- marks and moves */

FN(jint, JMLCreateMark)(JNIEnv *e, jobject o, jint lp)
{
	Link *l = wr(e, lp);
	int i;
	if (!l)
		return 0;
	for (i = 0; i < l->nmarks && l->marks[i] >= 0; i++)
		;
	if (i == l->nmarks)
		l->marks = realloc(l->marks, ++l->nmarks * sizeof(int));
	l->marks[i] = l->rpos;
	wdone(l);
	return i + 1;
}

FN(void, JMLSeekMark)(JNIEnv *e, jobject o, jint lp, jint m, jint n)
{
	Link *l = rd(e, lp);
	int err = 0;
	if (!l)
		return;
	if (m < 1 || m > l->nmarks || l->marks[m - 1] < 0)
		err = MLEBADPARAM;
	else {
		l->rpos = l->marks[m - 1];
		l->cur = 0;
		while (!err && n-- > 0) {
			int s = span(l, l->rpos, 1);
			if (s < 0)
				err = -s;
			else
				l->rpos += s;
		}
	}
	done(e, l, err);
}

FN(void, JMLDestroyMark)(JNIEnv *e, jobject o, jint lp, jint m)
{
	Link *l = find(e, lp, 0);
	if (!l)
		return;
	pthread_mutex_lock(&l->mu);
	if (m >= 1 && m <= l->nmarks)
		l->marks[m - 1] = -1;
	compact(l);
	pthread_mutex_unlock(&l->mu);
}

/* Start positions of the whole expressions waiting to be read, without waiting; returns how many. */
static int waiting(Link *l, int **starts)
{
	int i = l->rpos, n = 0, s;
	*starts = NULL;
	for (;;) {
		while (!avail(l, i, 0) && at(l, i)->kind == TEND)
			i++;
		if ((s = span(l, i, 0)) < 0)
			break;
		*starts = realloc(*starts, (n + 2) * sizeof(int));
		(*starts)[n++] = i;
		i += s;
		(*starts)[n] = i;
	}
	return n;
}

FN(jint, JMLExpressionsToGet)(JNIEnv *e, jobject o, jint lp)
{
	int *starts;
	Link *l = wr(e, lp);
	if (!l)
		return 0;
	int n = waiting(l, &starts);
	free(starts);
	wdone(l);
	return n;
}

FN(void, JMLTakeLast)(JNIEnv *e, jobject o, jint lp, jint count)
{
	int *starts;
	Link *l = rd(e, lp);
	if (!l)
		return;
	int n = waiting(l, &starts), err = 0;
	if (count < 0 || n < count)
		err = MLEBADPARAM;
	else if (n > 0)
		l->rpos = starts[n - count], l->cur = 0;
	free(starts);
	done(e, l, err);
}

FN(void, JMLTransferExpression)(JNIEnv *e, jobject o, jint dst, jint src)
{
	Link *d = dst ? find(e, dst, 1) : NULL;
	if (dst && !d)
		return;
	Link *l = rd(e, src);
	if (!l)
		return;
	int n = span(l, l->rpos, 1), i, err = n < 0 ? -n : 0;
	Tok *copy = NULL;
	if (!err) {
		copy = malloc(n * sizeof(Tok));
		for (i = 0; i < n; i++) {
			copy[i] = *at(l, l->rpos + i);
			if (copy[i].s)
				copy[i].s = dupchars(copy[i].s, copy[i].len);
		}
		consume(l, n);
	}
	done(e, l, err);
	if (err)
		return;
	if (d)
		pthread_mutex_lock(&d->mu);
	for (i = 0; i < n; i++) {
		if (d)
			emit(d, copy[i].kind, copy[i].argc, copy[i].s, copy[i].len);
		free(copy[i].s);
	}
	if (d)
		pthread_mutex_unlock(&d->mu);
	free(copy);
}

/* ---------------------------------------------------------------- arrays */

static int samesym(Tok *a, Tok *b)
{
	return a->kind == TSYM && a->len == b->len && !memcmp(a->s, b->s, a->len * sizeof(jchar));
}

/* Checks the level lev of the array at i against the shape; tokens used, or -1. */
static int shape(Link *l, int i, int lev, int *real)
{
	Tok *t = at(l, i);
	int n = 2, k;
	if (lev == l->adepth) {
		if (t->kind == TREAL)
			*real = 1;
		return t->kind == TINT || t->kind == TREAL ? 1 : -1;
	}
	if (t->kind != TFUNC || t->argc != l->adims[lev] || !samesym(at(l, i + 1), &l->aheads[lev]))
		return -1;
	for (k = 0; k < l->adims[lev]; k++) {
		int m = shape(l, i + n, lev + 1, real);
		if (m < 0)
			return -1;
		n += m;
	}
	return n;
}

FN(jint, JMLGetArrayType)(JNIEnv *e, jobject o, jint lp, jint loop)
{
	Link *l = rd(e, lp);
	if (!l)
		return 0;
	int n = span(l, l->rpos, 1), err = n < 0 ? -n : 0, i = l->rpos, real = 0;
	dropstate(l);
	while (!err && at(l, i)->kind == TFUNC && at(l, i + 1)->kind == TSYM) {
		l->adims = realloc(l->adims, (l->adepth + 1) * sizeof(int));
		l->aheads = realloc(l->aheads, (l->adepth + 1) * sizeof(Tok));
		Tok *h = &l->aheads[l->adepth];
		*h = *at(l, i + 1);
		h->s = dupchars(h->s, h->len);
		l->adims[l->adepth++] = at(l, i)->argc;
		if (!at(l, i)->argc)
			break;
		i += 2;
	}
	if (!err && (!l->adepth || shape(l, l->rpos, 0, &real) != n))
		err = MLEGSEQ;
	l->alen = n;
	if (err)
		dropstate(l);
	done(e, l, err);
	return real ? TREAL : TINT;
}

FN(jint, JMLGetArrayDepth)(JNIEnv *e, jobject o, jint lp, jint loop, jint type)
{
	Link *l = find(e, lp, 1), *d = l ? find(e, loop, 1) : NULL;
	int i;
	if (!d)
		return 0;
	pthread_mutex_lock(&l->mu);
	int depth = l->adepth, *dims = malloc((depth + 1) * sizeof(int));
	Tok *heads = malloc((depth + 1) * sizeof(Tok));
	for (i = 0; i < depth; i++) {
		dims[i] = l->adims[i];
		heads[i] = l->aheads[i];
		heads[i].s = dupchars(heads[i].s, heads[i].len);
	}
	pthread_mutex_unlock(&l->mu);
	pthread_mutex_lock(&d->mu);
	for (i = 0; i < depth; i++) {
		emit(d, TFUNC, dims[i], NULL, 0);
		emit(d, TSYM, 0, heads[i].s, heads[i].len);
		free(heads[i].s);
	}
	pthread_mutex_unlock(&d->mu);
	free(dims);
	free(heads);
	if (!depth)
		fail(e, MLEGSEQ);
	return depth;
}

FN(void, JMLGetBinaryNumberArrayData)(JNIEnv *e, jobject o, jint lp, jint loop, jint type,
	jobject data, jint offset, jint len, jint kind)
{
	Link *l = rd(e, lp);
	if (!l)
		return;
	int err = l->adepth ? 0 : MLEGSEQ, n = 0, i;
	long long v;
	void *buf = malloc((len + 1) * sizeof(jdouble));
	for (i = l->rpos; !err && i < l->rpos + l->alen; i++) {
		Tok *t = at(l, i);
		if (t->kind != TINT && t->kind != TREAL)
			continue;
		if (n == len) {
			err = MLEGSEQ;
			break;
		}
		if (kind == 'F')
			((jfloat *)buf)[n++] = (jfloat)todouble(t, 1);
		else if (kind == 'D')
			((jdouble *)buf)[n++] = todouble(t, 0);
		else if (t->kind == TREAL)
			err = MLEGSEQ;
		else if (kind == 'S' && !(err = toint(t, -32768, 32767, &v)))
			((jshort *)buf)[n++] = (jshort)v;
		else if (kind == 'I' && !(err = toint(t, INT32_MIN, INT32_MAX, &v)))
			((jint *)buf)[n++] = (jint)v;
	}
	if (!err && n != len)
		err = MLEGSEQ;
	if (!err) {
		if (kind == 'F')
			(*e)->SetFloatArrayRegion(e, data, offset, n, buf);
		else if (kind == 'D')
			(*e)->SetDoubleArrayRegion(e, data, offset, n, buf);
		else if (kind == 'S')
			(*e)->SetShortArrayRegion(e, data, offset, n, buf);
		else
			(*e)->SetIntArrayRegion(e, data, offset, n, buf);
		consume(l, l->alen);
	}
	free(buf);
	done(e, l, err);
}

FN(void, JMLReleaseGetArrayState)(JNIEnv *e, jobject o, jint lp, jint loop, jint type)
{
	Link *l = find(e, lp, 0);
	if (!l)
		return;
	pthread_mutex_lock(&l->mu);
	dropstate(l);
	pthread_mutex_unlock(&l->mu);
}

typedef struct { Link *l; jint *dims; int depth, kind, idx; void *data; const jchar **heads; int *hlen; } Put;

static void putlevel(Put *p, int lev)
{
	int k;
	char buf[40];
	emit(p->l, TFUNC, p->dims[lev], NULL, 0);
	emit(p->l, TSYM, 0, p->heads[lev], p->hlen[lev]);
	for (k = 0; k < p->dims[lev]; k++) {
		if (lev + 1 < p->depth) {
			putlevel(p, lev + 1);
			continue;
		}
		int i = p->idx++;
		if (p->kind == 'S')
			snprintf(buf, sizeof buf, "%d", ((jshort *)p->data)[i]);
		else if (p->kind == 'I')
			snprintf(buf, sizeof buf, "%d", (int)((jint *)p->data)[i]);
		else
			fmtreal(buf, p->kind == 'F' ? ((jfloat *)p->data)[i] : ((jdouble *)p->data)[i], p->kind == 'F');
		emitc(p->l, p->kind == 'S' || p->kind == 'I' ? TINT : TREAL, buf);
	}
}

FN(void, JMLPutBinaryNumberArray)(JNIEnv *e, jobject o, jint lp, jintArray dims, jobjectArray heads,
	jobject data, jint len, jint kind)
{
	Put p;
	int i, total = 1;
	jstring *hs;
	if (!(p.l = find(e, lp, 1)))
		return;
	p.depth = (*e)->GetArrayLength(e, dims);
	p.dims = malloc((p.depth + 1) * sizeof(jint));
	(*e)->GetIntArrayRegion(e, dims, 0, p.depth, p.dims);
	p.heads = malloc((p.depth + 1) * sizeof(jchar *));
	p.hlen = malloc((p.depth + 1) * sizeof(int));
	hs = malloc((p.depth + 1) * sizeof(jstring));
	for (i = 0; i < p.depth; i++) {
		hs[i] = (*e)->GetObjectArrayElement(e, heads, i);
		p.heads[i] = (*e)->GetStringChars(e, hs[i], NULL);
		p.hlen[i] = (*e)->GetStringLength(e, hs[i]);
		total *= p.dims[i];
	}
	p.kind = kind;
	p.idx = 0;
	p.data = (*e)->GetPrimitiveArrayCritical(e, data, NULL);
	int size = (*e)->GetArrayLength(e, data);
	pthread_mutex_lock(&p.l->mu);
	if (p.depth && total <= size)
		putlevel(&p, 0);
	pthread_mutex_unlock(&p.l->mu);
	(*e)->ReleasePrimitiveArrayCritical(e, data, p.data, JNI_ABORT);
	for (i = 0; i < p.depth; i++)
		(*e)->ReleaseStringChars(e, hs[i], p.heads[i]);
	free(p.dims); free(p.heads); free(p.hlen); free(hs);
	if (!p.depth || total > size)
		fail(e, MLEBADPARAM);
}

/* ---------------------------------------------------------------- MGF images */

/* No MGF decoder can be had here: the bytes are decoded with ImageIO (the front end stand-in
   sends PNG in place of MGF). Returns the image's ImageProducer, or null when they are no image. */
FN(jobject, mgfConvert)(JNIEnv *e, jobject o, jbyteArray data)
{
	if (!data)
		return NULL;
	jclass bc = (*e)->FindClass(e, "java/io/ByteArrayInputStream");
	jclass io = bc ? (*e)->FindClass(e, "javax/imageio/ImageIO") : NULL;
	jclass im = io ? (*e)->FindClass(e, "java/awt/Image") : NULL;
	if (!im)
		return NULL;
	jobject in = (*e)->NewObject(e, bc, (*e)->GetMethodID(e, bc, "<init>", "([B)V"), data);
	jobject img = in ? (*e)->CallStaticObjectMethod(e, io, (*e)->GetStaticMethodID(e, io, "read",
		"(Ljava/io/InputStream;)Ljava/awt/image/BufferedImage;"), in) : NULL;
	if ((*e)->ExceptionCheck(e)) {
		(*e)->ExceptionClear(e);
		return NULL;
	}
	if (!img)
		return NULL;
	return (*e)->CallObjectMethod(e, img, (*e)->GetMethodID(e, im, "getSource",
		"()Ljava/awt/image/ImageProducer;"));
}
