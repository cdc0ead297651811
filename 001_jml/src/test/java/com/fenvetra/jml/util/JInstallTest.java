/*
 * Tests JInstall by launching it as a separate java process over a launch link and playing the
 * kernel's part. The test sends a class name, reads one DefineExternal per public static method up
 * to the symbol End, then sends CallPacket requests and reads each result. A method that throws
 * first sends an EvaluatePacket holding a Message, which must be answered with a ReturnPacket
 * before $Failed comes back. An unknown class gives such a message straight away. launch, call and
 * assertMessage carry out these steps.
 */
package com.fenvetra.jml.util;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvetra.jml.MLEnvironment;
import com.fenvetra.jml.MLException;
import com.fenvetra.jml.MLink;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** JInstall started over a launch link, as a kernel's Install starts it. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class JInstallTest
{
    /** The class installed: public static methods of each kind. */
    public static class Target
    {
        /**
         * Together the methods cover int, long, double, boolean (as the symbols True and False),
         * String and void results, a thrown exception, and a method that writes its own answer to
         * the link.
         */
        public static int add(int a, int b) { return a + b; }
        public static long twice(long x) { return 2 * x; }
        public static double half(double x) { return x / 2; }
        public static boolean not(boolean b) { return !b; }
        public static String greet(String s) { return "hello " + s; }
        public static void nothing() { }
        public static int fail(int n) { throw new IllegalStateException("no " + n); }
        /**
         * Takes the link as its last parameter and writes List[1, 4, ..., n²] to it, which the
         * test reads back as the result.
         */
        public static Manual squares(int n, MLink link) throws MLException
        {
            link.putFunction("List", n);
            for (int i = 1; i <= n; i++)
                link.putInteger(i * i);
            return null;
        }
    }

    static MLink launch(MLEnvironment env, String className) throws MLException
    {
        // The child process gets this JVM's java binary, class path and library path, each in
        // single quotes so that each path stays one word.
        String command = System.getProperty("java.home") + "/bin/java -cp '" + System.getProperty("java.class.path")
            + "' -Djava.library.path='" + System.getProperty("java.library.path") + "' com.fenvetra.jml.util.JInstall";
        MLink link = env.openArgv(new String[] { "-linkmode", "launch", "-linkname", command });
        // The class name is the first packet JInstall reads.
        link.putString(className);
        link.endPacket();
        return link;
    }

    @Test
    void installedMethodsAnswerCalls() throws MLException
    {
        MLEnvironment env = new MLEnvironment();
        MLink link = launch(env, Target.class.getName());
        Map<String, Integer> numbers = new HashMap<>();
        // Each DefineExternal has three arguments: the pattern, a second string not used here, and
        // the number that CallPacket uses to pick the method; the loop ends at the symbol End.
        while (link.getType() == MLink.MLTKFUNC) {
            assertEquals(3, link.checkFunction("DefineExternal"));
            String pattern = link.getString();
            link.getString();
            numbers.put(pattern, link.getInteger());
        }
        assertEquals("End", link.getSymbol());
        // Target has eight public static methods, so eight definitions, keyed below by patterns
        // such as add[x0:_Integer,x1:_Integer].
        assertEquals(8, numbers.size(), numbers.toString());

        // A method that throws gives a message, answered as a kernel answers it, then $Failed.
        call(link, numbers.get("fail[x0:_Integer]"), 4);
        assertEquals(1, link.checkFunction("EvaluatePacket"));
        assertMessage(link, "java.lang.IllegalStateException: no 4");
        link.newPacket();
        link.putFunction("ReturnPacket", 1);
        link.putSymbol("Null");
        link.endPacket();
        assertEquals("$Failed", link.getSymbol());
        call(link, numbers.get("add[x0:_Integer,x1:_Integer]"), 2, 3);
        assertEquals(5, link.getInteger());
        // 2^40 needs a long; doubled it is 2^41, read back with getLongInteger.
        call(link, numbers.get("twice[x0:_Integer]"), 1L << 40);
        assertEquals(1L << 41, link.getLongInteger());
        call(link, numbers.get("half[x0:_Real]"), 5.0);
        assertEquals(2.5, link.getDouble());
        // A boolean parameter has the pattern _Symbol: true goes as the symbol True and the result
        // comes back as False.
        call(link, numbers.get("not[x0:_Symbol]"), true);
        assertEquals("False", link.getSymbol());
        call(link, numbers.get("greet[x0:_String]"), "you");
        assertEquals("hello you", link.getString());
        // A void method answers with the symbol Null.
        call(link, numbers.get("nothing[]"));
        assertEquals("Null", link.getSymbol());
        call(link, numbers.get("squares[x0:_Integer]"), 3);
        assertArrayEquals(new int[] { 1, 4, 9 }, link.getIntegerList());
        link.close();
        env.deinitialize();
    }

    /** Sends CallPacket[n, List[args]] and an end of packet. */
    static void call(MLink link, int n, Object... args) throws MLException
    {
        // Each argument's Java class picks the put; anything that is not Integer, Long, Double or
        // Boolean is cast to String, so another type throws ClassCastException.
        link.putFunction("CallPacket", 2);
        link.putInteger(n);
        link.putFunction("List", args.length);
        for (Object a : args) {
            if (a instanceof Integer)
                link.putInteger((Integer)a);
            else if (a instanceof Long)
                link.putLongInteger((Long)a);
            else if (a instanceof Double)
                link.putDouble((Double)a);
            else if (a instanceof Boolean)
                link.putSymbol((Boolean)a ? "True" : "False");
            else
                link.putString((String)a);
        }
        link.endPacket();
    }

    @Test
    void anUnknownClassComesBackAsAMessage() throws MLException
    {
        MLEnvironment env = new MLEnvironment();
        MLink link = launch(env, "no.such.Klass");
        // The first packet back is an EvaluatePacket carrying the not-found message.
        assertEquals(MLink.EVALUATEPKT, link.nextPacket());
        assertMessage(link, "Class no.such.Klass not found");
        link.close();
        env.deinitialize();
    }

    /** Reads Message[MessageName[JCall, "jerr"], text]. */
    static void assertMessage(MLink link, String text) throws MLException
    {
        // Each checkFunction demands exactly two arguments, so a message of any other shape fails
        // the test.
        assertEquals(2, link.checkFunction("Message"));
        assertEquals(2, link.checkFunction("MessageName"));
        assertEquals("JCall", link.getSymbol());
        assertEquals("jerr", link.getString());
        assertEquals(text, link.getString());
    }
}
