/*
 * Tests MLink operations on a loopback link, where what is put is read back from the same link in
 * order. The tests cover atoms, gets of the wrong kind or range, types and function heads, marks,
 * packets, transfer between links, messages, and closing. Each test gets a fresh environment and
 * link from open and gives them back in close. code turns an expected MLException into its error
 * code so tests can compare codes.
 */
package com.fenvetra.jml;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Expressions put on a loopback link and read back through MLink. */
class LoopbackLinkTest
{
    /**
     * Set anew before each test and released after it, so no test sees another's leftover
     * expressions.
     */
    MLEnvironment env;
    MLink link;

    @BeforeEach
    void open() throws MLException
    {
        env = new MLEnvironment();
        link = env.openLoopback();
    }

    @AfterEach
    void close()
    {
        link.close();
        env.deinitialize();
    }

    /**
     * Fails the test if the call throws nothing, else returns the exception's error code;
     * ProgramLinkTest calls it too.
     */
    static int code(Executable call)
    {
        return assertThrows(MLException.class, call::run).getErrorCode();
    }

    /**
     * Lets references to link methods, which throw the checked MLException, be passed to code.
     */
    interface Executable
    {
        void run() throws MLException;
    }

    @Test
    void atomsRoundTrip() throws MLException
    {
        link.putInteger(-42);
        link.putShortInteger((short)-32768);
        link.putLongInteger(Long.MIN_VALUE);
        link.putFloat(0.1f);
        link.putDouble(Math.PI);
        // The string holds non-ASCII characters and a quote, and the bytes include 0 and 200
        // (stored as -56), so text and raw bytes must pass unchanged.
        link.putString("\u03c0 r\u00b2 \u2260 \"x\"");
        link.putSymbol("Global`x");
        link.putByteString(new byte[] { 0, 65, (byte)200 });
        assertEquals(-42, link.getInteger());
        assertEquals(-32768, link.getShortInteger());
        assertEquals(Long.MIN_VALUE, link.getLongInteger());
        // Float and double are compared exactly, so no rounding may happen on the way.
        assertEquals(0.1f, link.getFloat());
        assertEquals(Math.PI, link.getDouble());
        assertEquals("\u03c0 r\u00b2 \u2260 \"x\"", link.getString());
        assertEquals("Global`x", link.getSymbol());
        assertArrayEquals(new byte[] { 0, 65, (byte)200 }, link.getByteString(0));
    }

    @Test
    void getOfTheWrongKindReadsNothing() throws MLException
    {
        link.putString("text");
        // Neither refused get reads anything, so the string is still there for getString after two
        // failures.
        assertEquals(MLException.MLEGSEQ, code(link::getInteger));
        assertEquals(MLException.MLEGSEQ, code(link::getSymbol));
        assertEquals("text", link.getString());
        // With the string read nothing is left, and the test expects the numeric code 16 from a
        // further getInteger.
        assertEquals(16, code(link::getInteger));
    }

    @Test
    void getShortIntegerOutOfRangeRewinds() throws MLException
    {
        // 40000 exceeds 32767, so getShortInteger fails with MLEOVFL and leaves the value for
        // getInteger; in the same way 2^40 does not fit an int.
        link.putInteger(40000);
        assertEquals(MLException.MLEOVFL, code(link::getShortInteger));
        assertEquals(40000, link.getInteger());
        link.putLongInteger(1L << 40);
        assertEquals(MLException.MLEOVFL, code(link::getInteger));
        assertEquals(1L << 40, link.getLongInteger());
    }

    @Test
    void getLongIntegerRefusesTextThatDoesNotPrintBack() throws MLException
    {
        // putType then putString writes an integer as text; "007" would print back as "7", and
        // getLongInteger refuses it with MLEOVFL, yet getInteger still reads it as 7.
        link.putType(MLink.MLTKINT);
        link.putString("007");
        assertEquals(MLException.MLEOVFL, code(link::getLongInteger));
        assertEquals(7, link.getInteger());
    }

    @Test
    void typesAndFunctions() throws MLException
    {
        // Builds f[1, 2.5, s], with the real and the symbol given as text after putType and
        // putNext.
        link.putFunction("f", 2);
        link.putInteger(1);
        link.putType(MLink.MLTKREAL);
        link.putString("2.5");
        link.putNext(MLink.MLTKSYM);
        link.putString("s");
        // getType and getRawType leave the position alone, since getNext still returns MLTKFUNC
        // after them; the head f then reads as a symbol before the arguments.
        assertEquals(MLink.MLTKFUNC, link.getType());
        assertEquals(MLink.MLTKFUNC, link.getRawType());
        assertEquals(MLink.MLTKFUNC, link.getNext());
        assertEquals(MLink.MLTKSYM, link.getNext());
        assertEquals("f", link.getSymbol());
        assertEquals(MLink.MLTKINT, link.getNext());
        assertEquals(MLink.MLTKREAL, link.getNext());
        assertEquals(MLink.MLTKSYM, link.getNext());
        assertEquals("s", link.getSymbol());

        link.putFunction("g", 1);
        link.putString("a");
        // A head mismatch fails with MLEGSEQ, after which getString reads the argument "a".
        assertEquals(MLException.MLEGSEQ, code(() -> link.checkFunction("h")));
        assertEquals("a", link.getString());
        // A null head with no arguments reads back as List with 0 arguments.
        link.putFunction(null, 0);
        assertEquals(0, link.checkFunction("List"));
    }

    @Test
    void marks() throws MLException
    {
        link.putFunction("f", 1);
        link.putInteger(1);
        link.putInteger(2);
        // The mark is made before any get, so offset 0 returns to f[1] and offset 1 lands one
        // expression further, on the 2.
        MLMark mark = link.createMark();
        assertEquals(1, link.checkFunction("f"));
        assertEquals(1, link.getInteger());
        link.seekMark(mark, 0);
        assertEquals(MLink.MLTKFUNC, link.getType());
        link.seekMark(mark, 1);
        assertEquals(2, link.getInteger());
        link.destroyMark(mark);
        assertThrows(MLException.class, () -> link.seekMark(mark, 0));
    }

    @Test
    void packets() throws MLException
    {
        // An empty link is not ready; after three ended packets and a flush it is.
        assertFalse(link.ready());
        link.putFunction("EvaluatePacket", 2);
        link.putInteger(1);
        link.putInteger(2);
        link.endPacket();
        // Unknown is not a packet head, so this packet comes back as ILLEGALPKT.
        link.putFunction("Unknown", 0);
        link.endPacket();
        link.putFunction("ReturnPacket", 1);
        link.putInteger(3);
        link.endPacket();
        link.flush();
        assertTrue(link.ready());
        assertEquals(MLink.EVALUATEPKT, link.nextPacket());
        assertEquals(1, link.getInteger());
        // newPacket drops the rest of the current packet (the 2 here) so that nextPacket can move
        // on; after the last packet the link is no longer ready.
        link.newPacket();
        assertEquals(MLink.ILLEGALPKT, link.nextPacket());
        assertEquals(MLink.RETURNPKT, link.nextPacket());
        assertEquals(3, link.getInteger());
        link.newPacket();
        assertFalse(link.ready());
    }

    @Test
    void transferExpressions() throws MLException
    {
        MLink other = env.openLoopback();
        link.putFunction("f", 2);
        link.putString("a");
        link.putFunction("g", 0);
        link.putInteger(7);
        link.putInteger(8);
        link.putInteger(9);
        // f["a", g[]] counts as one expression, so with 7, 8 and 9 there are four to get.
        assertEquals(4, link.expressionsToGet());
        link.transferExpression(other);
        link.transferExpression(null);
        // After f[...] goes to other and a transfer to null, takeLast(1) leaves only 9, so asking
        // for the last two gives MLEBADPARAM.
        link.takeLast(1);
        assertEquals(MLException.MLEBADPARAM, code(() -> link.takeLast(2)));
        assertEquals(9, link.getInteger());
        assertEquals(0, link.expressionsToGet());
        assertEquals(1, other.expressionsToGet());
        assertEquals(2, other.checkFunction("f"));
        assertEquals("a", other.getString());
        assertEquals(0, other.checkFunction("g"));
        other.close();
    }

    @Test
    void messagesStayApartFromExpressions() throws MLException
    {
        // Messages travel apart from expressions: they come out in the order put, and the 5 put
        // first is still the next expression afterwards.
        link.putInteger(5);
        assertFalse(link.messageReady());
        assertNull(link.getMessage());
        assertTrue(link.putMessage(MLMessage.MLInterruptMessage));
        assertTrue(link.putMessage(MLMessage.MLAbortMessage));
        assertTrue(link.messageReady());
        assertEquals(MLMessage.MLInterruptMessage, link.getMessage().m);
        assertEquals(MLMessage.MLAbortMessage, link.getMessage().m);
        assertFalse(link.messageReady());
        assertEquals(5, link.getInteger());
    }

    @Test
    void identityAndClose() throws MLException
    {
        MLink other = env.openLoopback();
        assertTrue(link.number() > 0);
        assertNotEquals(link.number(), other.number());
        link.setName("mine");
        assertEquals("mine", link.name());
        // Closing twice throws nothing; a closed link reports number 0 and a null name.
        other.close();
        other.close();
        assertEquals(0, other.number());
        assertNull(other.name());
        // A put on a closed link fails with MLEDEAD, while putMessage returns false instead of
        // throwing.
        assertEquals(MLException.MLEDEAD, code(() -> other.putInteger(1)));
        assertFalse(other.putMessage(1));
        // Once deinitialized the environment opens no more links; close then calls deinitialize a
        // second time, which must not throw.
        env.deinitialize();
        assertThrows(MLException.class, env::openLoopback);
    }
}
