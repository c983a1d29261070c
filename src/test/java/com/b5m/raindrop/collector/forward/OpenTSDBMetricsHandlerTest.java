/*
 * Runs the singleton CollectorManager with an OpenTSDBMetricsHandler aimed at a loopback
 * ServerSocket, triggers samples by hand and reads each batch as the lines of one accepted
 * connection. Each test sets the handler it needs, because test order is not fixed and one test
 * points the handler at a closed port.
 */
package com.b5m.raindrop.collector.forward;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.b5m.raindrop.collector.LatencyCollecter;
import com.b5m.raindrop.collector.daemon.CollectorManager;
import com.b5m.raindrop.collector.daemon.CollectorManagerTest;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The handler on the real manager, sending to a server socket of the test on loopback.
 */
public class OpenTSDBMetricsHandlerTest {

    private static CollectorManager cm = CollectorManager.getInstance();
    private static ServerSocket server;

    @BeforeClass
    public static void init() throws Exception {
        // Port 0 takes any free port, which is read back with getLocalPort.
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        // Caps each accept at 5 s, so a batch that never comes fails the test instead of hanging
        // it.
        server.setSoTimeout(5000);
        cm.setMetricsHandler(handler(server.getLocalPort()));
        cm.setSampleInterval(3600000);
        cm.init();
    }

    @AfterClass
    public static void stop() throws IOException {
        server.close();
    }

    private static OpenTSDBMetricsHandler handler(int port) {
        return new OpenTSDBMetricsHandler(server.getInetAddress().getHostAddress(), port);
    }

    /**
     * The lines of the next connection to the server.
     */
    private static List<String> received() throws IOException {
        List<String> lines = new ArrayList<String>();
        // Reads to end of stream, so it returns only once the handler closes the connection.
        try (Socket socket = server.accept();
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    private static void assertPuts(String metrics, List<String> lines) {
        // The line list is the message, so a wrong count shows what arrived.
        assertEquals(lines.toString(), 4, lines.size());
        String timestampValueTag = " \\d+ \\d+ host=\\S+";
        // One record, so count is 1; every line needs a host tag, whatever its value.
        assertTrue(lines.get(0), lines.get(0).matches("put " + metrics + ".count \\d+ 1 host=\\S+"));
        assertTrue(lines.get(1), lines.get(1).matches("put " + metrics + ".max" + timestampValueTag));
        assertTrue(lines.get(2), lines.get(2).matches("put " + metrics + ".min" + timestampValueTag));
        assertTrue(lines.get(3), lines.get(3).matches("put " + metrics + ".avg" + timestampValueTag));
    }

    @Test
    public void eachBatchArrivesAsPutLinesAndAnEmptyOneSendsNothing() throws Exception {
        cm.setMetricsHandler(handler(server.getLocalPort()));
        CollectorManagerTest.time(new LatencyCollecter("db"), 0);
        cm.triggerSampleSignal();
        assertPuts("db.latency", received());

        cm.triggerSampleSignal();
        // Called only to wait until the empty sample is handled, so the accept below cannot miss a
        // late connection.
        cm.getAllMetricses();
        // A short wait keeps the expected timeout from slowing the test.
        server.setSoTimeout(300);
        try {
            received();
            fail("an empty batch connected");
        } catch (SocketTimeoutException expected) {
        } finally {
            server.setSoTimeout(5000);
        }
    }

    @Test
    public void aServerThatIsDownNeitherThrowsNorStopsLaterSamples() throws Exception {
        int closedPort;
        // Opened and closed at once to get a loopback port with nothing listening, so the
        // handler's connect is refused.
        try (ServerSocket closed = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            closedPort = closed.getLocalPort();
        }
        cm.setMetricsHandler(handler(closedPort));
        CollectorManagerTest.time(new LatencyCollecter("lost"), 0);
        cm.triggerSampleSignal();
        // Answered after the sample is handled: the processor thread is still running.
        assertTrue(cm.getAllMetricses().isEmpty());

        cm.setMetricsHandler(handler(server.getLocalPort()));
        CollectorManagerTest.time(new LatencyCollecter("later"), 0);
        cm.triggerSampleSignal();
        // Exactly four lines, so the lost batch was not resent along with this one.
        assertPuts("later.latency", received());
    }
}
