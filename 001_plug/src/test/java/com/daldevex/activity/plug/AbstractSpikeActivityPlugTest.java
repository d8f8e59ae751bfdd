/*
 * Tests the plug base class through DummyActivityPlug. One group of tests posts form data with
 * readWebActivity to a loopback HTTP server and checks the reply text. Another points it at a
 * closed port and checks the logged failure and the "ERROR" result. A last test checks that
 * killPlugSignal ends a plug thread that is caught in a chain of long pauses. The two web tests
 * share one plug built with "WEB".
 */
package com.daldevex.activity.plug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.daldevex.activity.plug.embed.DummyActivityPlug;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class AbstractSpikeActivityPlugTest {

    private final DummyActivityPlug plug = new DummyActivityPlug(0, "WEB");

    @Test
    public void readWebActivityPostsTheDataAndReturnsTheReplyLines() throws Exception {
        // Port 0 asks the system for any free port, and the real port is read back from getAddress
        // when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/activity", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) {
                try {
                    // The handler answers with the request method and the first body line, so one
                    // reply shows both the verb and the data the plug sent.
                    String body = new BufferedReader(new InputStreamReader(exchange.getRequestBody())).readLine();
                    byte[] reply = (exchange.getRequestMethod() + "\n" + body).getBytes();
                    exchange.sendResponseHeaders(200, reply.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(reply);
                    out.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/activity";
            // The reply body is "POST\nshop=open", yet a trailing newline is expected, so each
            // reply line comes back followed by a newline.
            assertEquals("POST\nshop=open\n", plug.readWebActivity(url, "shop=open"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void readWebActivityLogsTheFaultyUrlAndReturnsError() throws Exception {
        // Binding and then closing a socket yields a port with no listener, so the connection is
        // refused and ConnectException is raised.
        ServerSocket closed = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/activity";
        closed.close();
        StringWriter log = new StringWriter();
        WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
        // The root appender captures the log text, and the finally block detaches it so that later
        // tests log as before.
        Logger.getRootLogger().addAppender(appender);
        try {
            assertEquals("ERROR", plug.readWebActivity(url, "shop=open"));
        } finally {
            Logger.getRootLogger().removeAppender(appender);
        }
        assertTrue(log.toString(), log.toString().contains("Faulty URL: " + url + " : "));
        assertTrue(log.toString(), log.toString().contains("java.net.ConnectException"));
    }

    /**
     * Every pause below lasts 60 seconds, so a pause that the kill fails to cut short makes the
     * test fail at 10 seconds instead of hanging.
     */
    @Test(timeout = 10000)
    public void killPlugSignalCutsThisAndEveryLaterPauseShort() throws Exception {
        final CountDownLatch pausing = new CountDownLatch(1);
        DummyActivityPlug paused = new DummyActivityPlug(1, "KILLED") {
            @Override
            public void computeUpdate(SpikeActivityPlugExecutorModel eventTableModel, int row, int col) throws Exception {
                setStarted(true);
                // The latch tells the test that the plug's thread is inside computeUpdate, so the
                // kill lands during, or just before, the first pause.
                pausing.countDown();
                pausePlugSignal(60);
                removeFromEventView(60);
                addNewEventView(60, this);
                pausePlugSignal(60);
            }
        };
        new SpikeActivityPlugExecutorModel().addEventPlugAtTop(paused);
        assertTrue(pausing.await(5, TimeUnit.SECONDS));
        paused.killPlugSignal();
        // The thread must already be dead when killPlugSignal returns, which needs the first pause
        // and the three later 60-second waits to return at once.
        assertFalse(paused.getExecutingThread().isAlive());
    }
}
