/*
 * Tests links between a listening end and a connecting end: packets and messages between them,
 * message handlers, abort of a blocked read, and kernel links answering an EvaluatePacket. It also
 * checks the error codes that bad open arguments give. Each test gets a fresh MLEnvironment and
 * deinitializes it afterwards. pair builds the two connected ends a test needs, and the
 * class-level timeout stops any read that never returns.
 */
package com.fenvetra.jml;

import static org.junit.jupiter.api.Assertions.*;

import com.fenvetra.jml.util.Manual;
import com.fenvetra.jml.util.MathKernel;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Links between programs over TCP, messages and abort, and links to the kernel stand-in. */
@Timeout(value = 60, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ProgramLinkTest
{
    MLEnvironment env;

    @BeforeEach
    void open() throws MLException
    {
        env = new MLEnvironment();
    }

    @AfterEach
    void close()
    {
        env.deinitialize();
    }

    MLink[] pair() throws MLException
    {
        // The listener opens with linkname 0 and its actual name is read back for the connector;
        // the listener is activated only after the connector is open.
        MLink listener = env.openString("-linkmode listen -linkname 0");
        MLink connector = env.openArgv(new String[] { "-linkname", listener.name(), "-linkmode", "connect" });
        listener.activate();
        return new MLink[] { listener, connector };
    }

    /**
     * Same error-code helper as in LoopbackLinkTest.
     */
    static int code(LoopbackLinkTest.Executable call)
    {
        return LoopbackLinkTest.code(call);
    }

    @Test
    void listenerAndConnectorExchangePacketsAndMessages() throws Exception
    {
        MLink[] p = pair();
        MLink listener = p[0], connector = p[1];
        assertEquals(listener.name(), connector.name());
        connector.putFunction("EvaluatePacket", 1);
        connector.putFunction("Plus", 2);
        connector.putInteger(1);
        // A non-ASCII string checks that text keeps its characters across the connection.
        connector.putString("\u03b1");
        connector.endPacket();
        connector.flush();
        assertEquals(MLink.EVALUATEPKT, listener.nextPacket());
        assertEquals(2, listener.checkFunction("Plus"));
        assertEquals(1, listener.getInteger());
        assertEquals("\u03b1", listener.getString());
        listener.putFunction("ReturnPacket", 1);
        listener.putDouble(2.5);
        listener.endPacket();
        listener.flush();
        assertEquals(MLink.RETURNPKT, connector.nextPacket());
        assertEquals(2.5, connector.getDouble());

        assertTrue(connector.putMessage(MLMessage.MLInterruptMessage));
        // A message may arrive after the put returns, so the test polls up to 500 times at 10 ms,
        // about five seconds.
        for (int i = 0; i < 500 && !listener.messageReady(); i++)
            Thread.sleep(10);
        assertEquals(MLMessage.MLInterruptMessage, listener.getMessage().m);

        listener.putInteger(9);
        // The 9 put just before close still reaches the connector, and the read after it fails
        // with MLECLOSED.
        listener.close();
        connector.newPacket();
        assertEquals(9, connector.getInteger());
        assertEquals(MLException.MLECLOSED, code(connector::getInteger));
        connector.close();
    }

    @Test
    void handlersAreCalledUntilUninstalled() throws Exception
    {
        MLink link = env.openLoopback();
        // Any handler call after the uninstall would show up in the 1.5 s poll below; 4 slots
        // leave room for more calls than expected.
        BlockingQueue<Object[]> calls = new ArrayBlockingQueue<>(4);
        MLMessageHandler handler = (l, m) -> calls.add(new Object[] { l, m });
        link.installMessageHandler(handler);
        link.putMessage(MLMessage.MLAbortMessage);
        // The handler call is awaited for up to 10 seconds; it receives the link itself and the
        // message.
        Object[] call = calls.poll(10, TimeUnit.SECONDS);
        assertSame(link, call[0]);
        assertEquals(MLMessage.MLAbortMessage, ((MLMessage)call[1]).m);
        link.uninstallMessageHandler(handler);
        link.putMessage(MLMessage.MLTerminateMessage);
        assertNull(calls.poll(1500, TimeUnit.MILLISECONDS));
        link.close();
    }

    @Test
    void abortEndsABlockedRead() throws Exception
    {
        MLink[] p = pair();
        // The aborter waits 300 ms so that getInteger is already waiting on the empty listener;
        // abort makes that read throw MLEABORT.
        Thread aborter = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            p[0].abort();
        });
        aborter.start();
        assertEquals(MLException.MLEABORT, code(p[0]::getInteger));
        aborter.join();
        // The link still works after an abort: a later integer from the connector is read
        // normally.
        p[1].putInteger(4);
        p[1].flush();
        assertEquals(4, p[0].getInteger());
        p[0].close();
        p[1].close();
    }

    static void evaluate(MLink kernel) throws MLException
    {
        // Sends Plus[1, x] and expects it back unchanged in a ReturnPacket, then closes the kernel
        // link.
        kernel.putFunction("EvaluatePacket", 1);
        kernel.putFunction("Plus", 2);
        kernel.putInteger(1);
        kernel.putSymbol("x");
        kernel.endPacket();
        assertEquals(MLink.RETURNPKT, kernel.nextPacket());
        assertEquals(2, kernel.checkFunction("Plus"));
        assertEquals(1, kernel.getInteger());
        assertEquals("x", kernel.getSymbol());
        kernel.close();
    }

    @Test
    void kernelLinksAnswerEvaluatePackets() throws MLException
    {
        // openProgram0 with MATHKERNEL, MathKernel and Manual are each expected to answer the same
        // way.
        evaluate(env.openProgram0(MLEnvironment.MATHKERNEL));
        evaluate(new MathKernel(env));
        evaluate(new Manual(env));
    }

    @Test
    void mistakesInOpeningGiveTheirCodes() throws MLException
    {
        // An unknown mode and a missing -linkmode both give MLEMODE; a non-numeric name for
        // connect gives MLEBADNAME.
        assertEquals(MLException.MLEMODE, code(() -> env.openString("-linkmode sideways -linkname 1")));
        assertEquals(MLException.MLEMODE, code(() -> env.openArgv(new String[] { "-linkname", "1" })));
        assertEquals(MLException.MLEBADNAME, code(() -> env.openString("-linkmode connect -linkname kernel")));
        assertEquals("unknown program", assertThrows(MLException.class, () -> env.openProgram0("Excel")).getMessage());
        // The name of a listener that is then closed is used for connect, where nothing listens
        // any more, giving MLECONNECT.
        MLink listener = env.openString("-linkmode listen");
        String port = listener.name();
        listener.close();
        assertEquals(MLException.MLECONNECT, code(() -> env.openString("-linkmode connect -linkname " + port)));
        // A launch link opens without error; the failure to start its command shows only on
        // activate, as MLELAUNCH.
        MLink launched = env.openString("-linkmode launch -linkname 'no-such-command-here -x'");
        assertEquals(MLException.MLELAUNCH, code(launched::activate));
        launched.close();
    }
}
