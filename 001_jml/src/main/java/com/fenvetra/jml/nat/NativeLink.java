/*
 * Bridges a link object to native code: every operation forwards the int handle mlp to the
 * NativeMethods table taken from NativeEnvironment, and a handle of 0 means the link is unopened
 * or closed. Opening goes through the environment, which is expected to store the handle by
 * calling nativeOpen back on this link. Most methods lock the instance, while abort, the message
 * methods, exception and isOpen lock only the separate sync object, so they can run while another
 * thread sits in a blocking synchronized call. Marks are kept as MLMark keys mapped to native mark
 * ids, and close destroys any left before it flushes and closes. Installing the first message
 * handler registers the link with the environment, and notifyMessageHandlers starts one thread per
 * handler.
 */
package com.fenvetra.jml.nat;

import com.fenvetra.jml.MLArray;
import com.fenvetra.jml.MLDoubleArray;
import com.fenvetra.jml.MLException;
import com.fenvetra.jml.MLFloatArray;
import com.fenvetra.jml.MLIntegerArray;
import com.fenvetra.jml.MLLongIntegerArray;
import com.fenvetra.jml.MLMark;
import com.fenvetra.jml.MLMessage;
import com.fenvetra.jml.MLMessageHandler;
import com.fenvetra.jml.MLShortIntegerArray;
import com.fenvetra.jml.MLink;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class NativeLink extends MLink
{
/**
 * Basic constructor. Just initializes values.
 */
public NativeLink(
    NativeEnvironment e
) throws MLException
{
    this.e = e;
    // Starting at 0 lets the open methods tell that no handle exists yet, and lets exception()
    // report a dead link.
    mlp = 0;
    sync = new Object();
    marks = new Hashtable();
    messageHandlers = new Vector();
} /* constructor */



/*********************************************************************
 *
 * Open methods
 */

protected synchronized void openString(
    String s
) throws MLException
{
    // Each open method refuses a link that already holds a handle; none of them assigns mlp
    // itself, since the handle arrives only through nativeOpen.
    if (mlp != 0)
	throw new MLException("link already open");
    e.nativeOpenString(this, s);
} /* openString */



protected synchronized void openArgv(
    String[] argv
) throws MLException
{
    if (mlp != 0)
	throw new MLException("link already open");
    e.nativeOpenArgv(this, argv);
} /* openArgv */



protected synchronized void openLoopback() throws MLException
{
    if (mlp != 0)
	throw new MLException("link already open");
    e.nativeOpenLoopback(this);
} /* openLoopback */



protected synchronized void openProgram0(
    String s
) throws MLException
{
    if (mlp != 0)
	throw new MLException("link already open");
    e.nativeOpenProgram0(this, s);
} /* openProgram0 */



/*********************************************************************
 *
 * Import functions
 */

synchronized void nativeOpen(
    int mlp
)
{
    // Called with the handle the native open produced; from here on every forwarding method uses
    // it.
    this.mlp = mlp;
}


public synchronized String name()
{
    return methods.JMLName(mlp);
}


public synchronized int number()
{
    return methods.JMLNumber(mlp);
}


public synchronized void setName(
    String name
)
{
    methods.JMLSetName(mlp, name);
}


public synchronized void activate() throws MLException
{
    methods.JMLActivate(mlp);
} /* activate */



public synchronized void connect() throws MLException
{
    // connect performs the same native activation as activate.
    methods.JMLActivate(mlp);
} /* connect */



public synchronized void close()
{
    /* Remove all marks */
    Hashtable m = (Hashtable)marks.clone();
    // The keys are walked on a clone because destroyMark removes entries from marks, and the
    // enumeration must not see the table change under it.
    Enumeration e = m.keys();
    while (e.hasMoreElements())
	destroyMark((MLMark)e.nextElement());

    /* Flush the link */
    try {
	// A failed flush is ignored so that the link still gets closed.
	flush();
    } catch (MLException ex) {
    }

    /* Close the link */
    int l;
    synchronized (sync) {
	// The handle is read and zeroed under sync, so abort, the message methods and isOpen see
	// either the live handle or 0; the native close then runs on the saved copy.
	l = mlp;
	mlp = 0;
    }
    methods.JMLClose(l);

} /* close */



public void abort()
{
    /* This method must not be synchronized */
    synchronized (sync) {
	methods.JMLAbort(mlp);
    }
} /* abort */



public synchronized boolean ready()
{
    return methods.JMLReady(mlp);
} /* ready */



public synchronized int getNext() throws MLException
{
    return methods.JMLGetNext(mlp);
} /* getNext */



public synchronized int getType() throws MLException
{
    return methods.JMLGetType(mlp);
} /* getType */



public synchronized int getRawType() throws MLException
{
    return methods.JMLGetRawType(mlp);
} /* getRawType */



public synchronized int getArgCount() throws MLException
{
    return methods.JMLGetArgCount(mlp);
} /* getArgCount */



public synchronized void newPacket() throws MLException
{
    methods.JMLNewPacket(mlp);
} /* newPacket */



public synchronized int nextPacket() throws MLException
{
    return methods.JMLNextPacket(mlp);
} /* nextPacket */



public synchronized void putNext(
    int type
) throws MLException
{
    methods.JMLPutNext(mlp, type);
} /* putNext */



public synchronized void putType(
    int type
) throws MLException
{
    methods.JMLPutType(mlp, type);
} /* putType */



public synchronized void putArgCount(
    int n
) throws MLException
{
    methods.JMLPutArgCount(mlp, n);
} /* putArgCount */



public synchronized void endPacket() throws MLException
{
    methods.JMLEndPacket(mlp);
} /* endPacket */



public synchronized void flush() throws MLException
{
    methods.JMLFlush(mlp);
} /* flush */



public synchronized int getInteger() throws MLException
{
    return methods.JMLGetInteger(mlp);
} /* getInteger */



public synchronized
short getShortInteger()
    throws MLException
{
    // The mark records the position before the token, so an out-of-range value can be rewound and
    // read again as another type.
    MLMark mark = createMark();
    int x;
    try {
	x = getInteger();
    } catch (MLException ex) {
	// A token that is not an integer still gives up the mark.
	destroyMark(mark);
	throw ex;
    }
    // For example, 40000 is above 32767, so the link seeks back to the mark and MLEOVFL is raised.
    if (x > Short.MAX_VALUE || x < Short.MIN_VALUE) {
	seekMark(mark, 0);
	destroyMark(mark);
	throw exception(MLException.MLEOVFL);
    }
    destroyMark(mark);
    return (short)x;
} /* getShortInteger */



public synchronized
long getLongInteger()
    throws MLException
{
    MLMark mark = createMark();
    try {
	// Only an integer token is accepted; any other type raises MLEGSEQ without rewinding.
	if (getType() != MLTKINT)
	    throw exception(MLException.MLEGSEQ);

	try {
	    // The integer is read as its decimal text, so values wider than int are kept whole.
	    String s = getString();
	    long x = Long.parseLong(s);
	    // Text that parses but does not print back the same is treated as overflow: "007" gives 7,
	    // which prints as "7", so the link rewinds and MLEOVFL is raised.
	    if (!s.equals(String.valueOf(x))) {
		seekMark(mark, 0);
		throw exception(MLException.MLEOVFL);
	    }
	    return x;
	} catch (NumberFormatException ex) {
	    // Text beyond long range, for example "9223372036854775808", fails to parse and is also
	    // reported as overflow after rewinding.
	    seekMark(mark, 0);
	    throw exception(MLException.MLEOVFL);
	}
    } finally {
	// The native mark is released on every path, whether the value was returned or an error was
	// thrown.
	destroyMark(mark);
    }
} /* getLongInteger */



public synchronized double getDouble() throws MLException
{
    return methods.JMLGetDouble(mlp);
} /* getDouble */



public synchronized float getFloat() throws MLException
{
    return methods.JMLGetFloat(mlp);
} /* getFloat */



public synchronized String getString() throws MLException
{
    return methods.JMLGetString(mlp);
} /* getString */



public synchronized String getSymbol() throws MLException
{
    return methods.JMLGetSymbol(mlp);
} /* getSymbol */



public synchronized byte[] getByteString(
    int encoding
) throws MLException
{
    getType();

    // The first call, with a null buffer, returns the length that sizes the array, and the second
    // call fills it.
    byte[] b = new byte[methods.JMLGet8BitCharacters(mlp, null, encoding)];
    methods.JMLGet8BitCharacters(mlp, b, encoding);
    return b;
} /* getByteString */



public synchronized
int checkFunction(
    String s
) throws MLException
{
    int l;

    // Consumes the function head and returns its argument count; a null s accepts any head, and a
    // different symbol raises MLEGSEQ after the head has already been read.
    if (getType() != MLTKFUNC)
	throw exception(MLException.MLEGSEQ);
    l = getArgCount();
    String head = getSymbol();
    if (s != null)
	if (!s.equals(head))
	    throw exception(MLException.MLEGSEQ);
    return l;
} /* checkFunction */



public synchronized void putInteger(
    int x
) throws MLException
{
    methods.JMLPutInteger(mlp, x);
} /* putInteger */



public synchronized void putShortInteger(
    short x
) throws MLException
{
    putInteger(x);
} /* putShortInteger */



public synchronized void putLongInteger(
    long x
) throws MLException
{
    // The counterpart of getLongInteger: 5000000000 goes out as an integer token carrying the text
    // "5000000000".
    putType(MLTKINT);
    putString(Long.toString(x));
} /* putLongInteger */



public synchronized void putDouble(
    double x
) throws MLException
{
    methods.JMLPutDouble(mlp, x);
} /* putDouble */



public synchronized void putFloat(
    float x
) throws MLException
{
    methods.JMLPutFloat(mlp, x);
} /* putFloat */



public synchronized void putString(
    String s
) throws MLException
{
    methods.JMLPutString(mlp, s);
} /* putString */



public synchronized void putSymbol(
    String s
) throws MLException
{
    methods.JMLPutSymbol(mlp, s);
} /* putSymbol */



public synchronized void putByteString(
    byte[] b
) throws MLException
{
    methods.JMLPutByteString(mlp, b);
} /* putByteString */



public synchronized void putFunction(
    String head,
    int nargs
) throws MLException
{
    putType(MLTKFUNC);
    putArgCount(nargs);
    // A null head is sent as List.
    putSymbol(head != null ? head : "List");
} /* putFunction */



/*********************************************************************
 *
 * MLMessage handlers
 */

public
boolean messageReady()
{
    /* This method must not be synchronized */
    synchronized (sync) {
	// Locks only sync, so a polling thread can check for messages while another thread blocks
	// inside a synchronized call on this link.
	return methods.JMLMessageReady(mlp);
    }
} /* messageReady */



public
MLMessage getMessage()
{
    /* This method must not be synchronized */
    synchronized (sync) {
	int m[] = new int[2];
	// The native call fills the two slots that become the MLMessage, and false means no message,
	// which yields null.
	if (!methods.JMLGetMessage(mlp, m))
	    return null;
	return new MLMessage(m[0], m[1]);
    }
} /* getMessage */



public
boolean putMessage(
    int m
)
{
    /* This method must not be synchronized */
    synchronized (sync) {
	return methods.JMLPutMessage(mlp, m);
    }
} /* putMessage */



/*********************************************************************
 *
 * Markers
 */

public synchronized MLMark createMark() throws MLException
{
    // The native mark is created first, and if building or storing the Java key throws, the
    // finally block destroys it so it is not left behind.
    int m = methods.JMLCreateMark(mlp);
    boolean ok = false;
    try {
	MLMark mark = new MLMark();
	marks.put(mark, new Integer(m));
	ok = true;
	return mark;
    } finally {
	if (!ok)
	    methods.JMLDestroyMark(mlp, m);
    }
} /* createMark */



public synchronized void seekMark(
    MLMark mark,
    int rel
) throws MLException
{
    Integer m = (Integer)marks.get(mark);
    // A mark that is unknown or already destroyed is rejected before native code sees it.
    if (m == null)
	throw new MLException("Attempted to seek to an invalid mark");
    methods.JMLSeekMark(mlp, m.intValue(), rel);
} /* seekMark */



public synchronized void destroyMark(
    MLMark mark
)
{
    // Null and unknown marks are ignored, so a second destroy is harmless; getLongIntegerArray
    // relies on this when it destroys its mark twice.
    if (mark == null)
	return;

    Integer m = (Integer)marks.get(mark);
    if (m != null) {
	marks.remove(mark);
	methods.JMLDestroyMark(mlp, m.intValue());
    }
} /* destroyMark */



/*********************************************************************
 *
 * Array data helper methods
 */

/*
 * Helper method for get<TYPE>ArrayList.
 */
private
void assertList(
    MLArray arr
) throws MLException
{
    // Only one dimension headed by List passes: dims {3} with head List is accepted, while {2,3}
    // raises MLEGSEQ.
    if (arr.getDimensions().length != 1 ||
	!arr.getHeads()[0].equals("List")) {
	throw exception(MLException.MLEGSEQ);
    }
} /* assertList */



/*
 * Helper method for get<TYPE>Array.
 */
private
MLArray getArray(
    char type
) throws MLException
{
    /* Get native array into loopback */
    NativeLink loopback = new NativeLink(e);
    // A temporary loopback link receives the array's structure, written there by the native array
    // read.
    loopback.openLoopback();
    try {
	/* Get number type */
	int nat = methods.JMLGetArrayType(mlp, loopback.mlp);
	try {
	    /* Get depth */
	    int[] dims;
	    String[] heads;
	    int depth;

	    // The depth is the number of nested function heads that the native read placed on the
	    // loopback.
	    depth = methods.JMLGetArrayDepth(mlp, loopback.mlp, nat);

	    /* Link data to dimensions and dimensions to heads, and
	     * figure out the size of the data array.  */
	    dims = new int[depth];
	    heads = new String[depth];
	    int size = 1;
	    for (int i = 0; i < depth; ++i) {
		if (loopback.getType() != MLTKFUNC)
		    throw exception(MLException.MLEGSEQ);
		// Each level's argument count is that dimension's length, and size is their product: dims
		// 2 and 3 give 6 elements.
		size *= dims[i] = loopback.getArgCount();
		heads[i] = loopback.getSymbol();
	    }

	    /* Allocate data array */
	    Object data;
	    switch(type) {
	    case 'F': data = new float[size]; break;
	    case 'S': data = new short[size]; break;
	    case 'I': data = new int[size]; break;
	    case 'D': data = new double[size]; break;
	    // An unknown type code throws before any element data is read.
	    default: throw new ClassCastException();
	    }

	    /* Get data into data array from original link */
	    methods.JMLGetBinaryNumberArrayData(mlp, loopback.mlp, nat,
						data, 0, size, type);

	    /* Create array */
	    switch(type) {
	    case 'F': return new MLFloatArray((float[])data, dims, heads);
	    case 'S': return new MLShortIntegerArray((short[])data, dims, heads);
	    case 'I': return new MLIntegerArray((int[])data, dims, heads);
	    case 'D': return new MLDoubleArray((double[])data, dims, heads);
	    default: throw new ClassCastException();
	    }
	} finally {
	    // The native array-read state is released before the loopback closes, on success and on
	    // failure alike.
	    methods.JMLReleaseGetArrayState(mlp, loopback.mlp, nat);
	}
    } finally {
	loopback.close();
    }
} /* getArray */



/*
 * Helper method for put<TYPE>Array.
 */
private
void putArray(
    MLArray arr,
    Object data,
    char type
) throws MLException
{
    methods.JMLPutBinaryNumberArray(mlp, arr.getDimensions(), arr.getHeads(),
				    data, 0, type);
} /* putArray */




/*********************************************************************
 *
 * GetX methods for SHORT-precision numerics
 */

public synchronized
MLShortIntegerArray getShortIntegerArray()
    throws MLException
{
    return (MLShortIntegerArray)getArray('S');
} /* getShortIntegerArray */



public synchronized
void putShortIntegerArray(
    MLShortIntegerArray s
) throws MLException
{
    methods.JMLPutBinaryNumberArray(mlp, s.getDimensions(), s.getHeads(),
				    s.getData(), 0, 'S');
} /* putShortIntegerArray */



public synchronized
short[] getShortIntegerList()
    throws MLException
{
    MLShortIntegerArray a = getShortIntegerArray();
    assertList(a);
    return a.getData();
} /* getShortIntegerList */



public synchronized
void putShortIntegerList(
    short[] d
) throws MLException
{
    // The list is wrapped as a one-dimensional array of length d.length with null heads.
    putShortIntegerArray(new MLShortIntegerArray(d, new int[] { d.length }, null));
} /* putShortIntegerList */




/*********************************************************************
 *
 * GetX methods for machine-precision integers
 */

public synchronized
MLIntegerArray getIntegerArray()
    throws MLException
{
    return (MLIntegerArray)getArray('I');
} /* getIntegerArray */



public synchronized
void putIntegerArray(
    MLIntegerArray s
) throws MLException
{
    methods.JMLPutBinaryNumberArray(mlp, s.getDimensions(), s.getHeads(),
				    s.getData(), 0, 'I');
} /* putIntegerArray */



public synchronized
int[] getIntegerList()
    throws MLException
{
    MLIntegerArray a = getIntegerArray();
    assertList(a);
    return a.getData();
} /* getIntegerList */



public synchronized
void putIntegerList(
    int[] d
) throws MLException
{
    putIntegerArray(new MLIntegerArray(d, new int[] { d.length }, null));
} /* putIntegerList */




/*********************************************************************
 *
 * GetX methods for long integers
 */

private
int getLongIntegerArrayDataElements(
    long[] data,
    int[] dims,
    String[] heads,
    int dim,
    int index
) throws MLException
{
    // Each level must carry the recorded head and argument count. Leaves are read with
    // getLongInteger in row-major order, and the return value is the next free slot, so dims {2,3}
    // fill slots 0 through 5.
    if (checkFunction(heads[dim]) != dims[dim])
	throw exception(MLException.MLEGSEQ);
    if (dim < dims.length - 1)
	for (int i = 0; i < dims[dim]; ++i)
	    index = getLongIntegerArrayDataElements(data, dims, heads,
						    dim + 1, index);
    else
	for (int i = 0; i < dims[dim]; ++i)
	    data[index++] = getLongInteger();
    return index;
} /* getLongIntegerArrayDataElements */



public synchronized
MLLongIntegerArray getLongIntegerArray()
    throws MLException
{
    MLMark mark = createMark();
    try {
	/* Count how many dangling function heads we have, and
	 * how many elements the data has.
	 */
	int depth = 0;
	int count = 1;
	// The first pass follows the leading heads down the first branch only and multiplies their
	// counts: {{1,2,3},{4,5,6}} gives depth 2 and count 6, and a count of 0 stops the walk.
	while (count != 0 && (getType() == MLTKFUNC)) {
	    count *= getArgCount();
	    getSymbol();
	    ++depth;
	}

	/* Reset mark */
	seekMark(mark, 0);

	/* Recreate that data */
	int[] dims = new int[depth];
	String[] heads = new String[depth];
	long[] data = new long[count];

	for (int i = 0; i < depth; ++i) {
	    // The type is not checked here because the first pass already saw these positions as
	    // function heads.
	    getType();
	    dims[i] = getArgCount();
	    heads[i] = getSymbol();
	}

	/* Reset mark */
	seekMark(mark, 0);
	// The link is rewound so the recursive reader starts at the outermost head; the later destroy
	// in finally finds no entry and does nothing.
	destroyMark(mark);

	/* Fill data */
	getLongIntegerArrayDataElements(data, dims, heads, 0, 0);

	/* Construct */
	return new MLLongIntegerArray(data, dims, heads);
    } finally {
	destroyMark(mark);
    }
} /* getLongIntegerArray */



private
int putLongIntegerArrayDataElements(
    long d[],
    int[] dims,
    String[] heads,
    int dim,
    int index
) throws MLException
{
    // Writes each level as a function with its stored head and length, recursing into each element
    // before the leaves, in the same row-major order the reader uses.
    putFunction(heads[dim], dims[dim]);
    if (dim < dims.length - 1)
	for (int i = 0; i < dims[dim]; ++i)
	    index = putLongIntegerArrayDataElements(d, dims, heads,
						    dim + 1, index);
    else
	for (int i = 0; i < dims[dim]; ++i)
	    putLongInteger(d[index++]);
    return index;
} /* putLongIntegerArrayDataElements */



public synchronized
void putLongIntegerArray(
    MLLongIntegerArray arr
) throws MLException
{
    putLongIntegerArrayDataElements(arr.getData(), arr.getDimensions(),
				    arr.getHeads(), 0, 0);
} /* putLongIntegerArray */



public synchronized
long[] getLongIntegerList()
    throws MLException
{
    MLLongIntegerArray a = getLongIntegerArray();
    assertList(a);
    return a.getData();
} /* getLongIntegerList */



public synchronized
void putLongIntegerList(
    long[] d
) throws MLException
{
    putLongIntegerArray(new MLLongIntegerArray(d, new int[] { d.length }, null));
} /* putLongIntegerList */



/*********************************************************************
 *
 * GetX methods for MLFloat arrays
 */

public synchronized
MLFloatArray getFloatArray()
    throws MLException
{
    return (MLFloatArray)getArray('F');
} /* getFloatArray */



public synchronized
void putFloatArray(
    MLFloatArray arr
) throws MLException
{
    methods.JMLPutBinaryNumberArray(mlp, arr.getDimensions(), arr.getHeads(),
				    arr.getData(), 0, 'F');
} /* putFloatArray */



public synchronized
float[] getFloatList()
    throws MLException
{
    MLFloatArray a = getFloatArray();
    assertList(a);
    return a.getData();
} /* getFloatList */

public synchronized
void putFloatList(
    float[] d
) throws MLException
{
    putFloatArray(new MLFloatArray(d, new int[] { d.length }, null));
} /* putFloatList */



/*********************************************************************
 *
 * GetX methods for MLDouble arrays
 */

public synchronized
MLDoubleArray getDoubleArray()
    throws MLException
{
    return (MLDoubleArray)getArray('D');
} /* getDoubleArray */



public synchronized
void putDoubleArray(
    MLDoubleArray arr
) throws MLException
{
    methods.JMLPutBinaryNumberArray(mlp, arr.getDimensions(), arr.getHeads(),
				    arr.getData(), 0, 'D');
} /* putDoubleArray */



public synchronized
double[] getDoubleList()
    throws MLException
{
    MLDoubleArray a = getDoubleArray();
    assertList(a);
    return a.getData();
} /* getDoubleList */

public synchronized
void putDoubleList(
    double[] d
) throws MLException
{
    putDoubleArray(new MLDoubleArray(d, new int[] { d.length }, null));
} /* putDoubleList */



/*********************************************************************
 *
 * Handlers
 */

public
void installMessageHandler(
    MLMessageHandler h
)
{
    synchronized (messageHandlers) {
	// The link is registered with the environment only when its first handler arrives, and
	// unregistered once the last one is removed.
	if (messageHandlers.isEmpty()) {
	    e.registerLink(this);
	}
	messageHandlers.addElement(h);
    }
} /* installMessageHandler */



public
void uninstallMessageHandler(
    MLMessageHandler h
)
{
    synchronized (messageHandlers) {
	messageHandlers.removeElement(h);
	if (messageHandlers.isEmpty())
	    e.unregisterLink(this);
    }
} /* uninstallMessageHandler */




/*********************************************************************
 *
 * Get-to-put methods
 */

public synchronized void takeLast(
    int count
) throws MLException
{
    methods.JMLTakeLast(mlp, count);
} /* takeLast */



public synchronized int expressionsToGet()
     throws MLException
{
    return methods.JMLExpressionsToGet(mlp);
} /* expressionsToGet */


public synchronized void transferExpression(MLink dst)
     throws MLException
{
    if (dst == null) {
	// A null destination passes handle 0 to the native transfer.
	methods.JMLTransferExpression(0, mlp);
	return;
    } else if (dst instanceof NativeLink) {
	// A native destination is locked as well, so both links are held, this one first, while the
	// expression is copied; any other MLink kind is rejected.
	synchronized (dst) {
	    methods.JMLTransferExpression(((NativeLink)dst).mlp,
					  mlp);
	}
    } else throw new MLException("Incompatible MLink destination " +
				 dst.getClass().toString());
} /* transferExpression */


/*********************************************************************
 *
 * Utility methods
 */

 boolean hasMessageHandlers()
{
    synchronized (messageHandlers) {
	return !messageHandlers.isEmpty();
    }
 } /* hasMessageHandlers */



void notifyMessageHandlers(
    MLMessage m
)
{
    synchronized (messageHandlers) {
	for (int i = 0; i < messageHandlers.size(); ++i) {
	    MLMessageHandler mh = (MLMessageHandler)messageHandlers.elementAt(i);
	    try {
		// Each handler runs on its own thread, so a slow handler holds neither this lock nor the
		// caller; failures to start a thread are dropped.
		new NativeMessageNotifier(mh, this, m).start();
	    } catch (Exception x) {
	    }
	}
    }
} /* notifyMessageHandlers */



MLException exception(
    int code
)
{
    /* A closed link has no native error string to report */
    synchronized (sync) {
	return (mlp == 0
		? new MLException("link dead", code)
		: new MLException(methods.JMLErrorString(mlp, code), code));
    }
} /* exception */



boolean isOpen()
{
    synchronized (sync) {
	return mlp != 0;
    }
} /* isOpen */



protected void finalize()
{
    // Collecting the object closes the link, which also destroys any marks still recorded.
    close();
} /* finalize */



/*********************************************************************
 *
 * Attachments
 */

private NativeEnvironment e;
/**
 * The native method table, shared through NativeEnvironment.
 */
private NativeMethods methods = NativeEnvironment.getMethods();
/**
 * The native link handle; 0 while unopened and after close.
 */
private int mlp;
/**
 * A second lock guarding reads and clears of mlp for the methods that must not wait on the
 * instance lock.
 */
private Object sync;
/**
 * Maps each MLMark handed out to its native mark id, stored as an Integer.
 */
private Hashtable marks;
/**
 * Guarded by its own monitor; the link is registered with the environment while this holds
 * handlers.
 */
private Vector messageHandlers;

} /* class NativeLink */
