/*
 * Runs HttpRequester against a local HTTP server to show how it drives an HttpRequest. It takes
 * the URL and method from the request, writes a body only for POST and hands the response stream
 * and status code to readResponse. It reports failures through onError and returns false, and it
 * refuses a second request while one is under way. The /echo handler stores what it received in
 * seen, which each test reads after execute returns.
 */
package app.net.conn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import unnamed.HeadlessHost;

public class HttpRequesterIT {
    private static HttpServer server;
    private static String base;
    /**
     * The server's thread writes this field and the test thread reads it, so it is volatile.
     */
    private static volatile String seen;

    @BeforeClass
    public static void startServer() throws Exception {
        HeadlessHost.start();
        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = exchange.getRequestBody();
            for (int b; (b = in.read()) != -1; ) {
                body.write(b);
            }
            // A GET sends no Content-Type, so its line reads "GET null " with an empty body.
            seen = exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body;
            byte[] reply = ("reply to " + exchange.getRequestMethod()).getBytes("UTF-8");
            // Replying 201 rather than 200 shows that the code passed to readResponse comes from
            // the server.
            exchange.sendResponseHeaders(201, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    /** A request as a caller hands it in: it keeps the code, the body and any error. */
    static class Request implements HttpRequest {
        final String url;
        final String method;
        int code;
        String body;
        Throwable error;

        Request(String url, String method) {
            this.url = url;
            this.method = method;
        }

        public String getUrl() {
            return url;
        }

        public String getMethod() {
            return method;
        }

        /**
         * The GET test sees an empty body even though this always writes the form, so the
         * requester calls it only for POST.
         */
        public void writeBody(DataOutputStream out) {
            try {
                out.write("a=1&b=2".getBytes("UTF-8"));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        /**
         * Reads the stream to its end; returning true is what lets execute report success.
         */
        public boolean readResponse(InputStream in, int code) {
            this.code = code;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                for (int b; (b = in.read()) != -1; ) {
                    out.write(b);
                }
                body = out.toString("UTF-8");
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return true;
        }

        public void onError(Throwable t) {
            error = t;
        }
    }

    @Test
    public void getAndPostReachTheServer() {
        Request get = new Request(base + "/echo", "GET");
        assertTrue(new HttpRequester().execute(get));
        assertEquals("GET null ", seen);
        assertEquals(201, get.code);
        assertEquals("reply to GET", get.body);
        Request post = new Request(base + "/echo", "POST");
        assertTrue(new HttpRequester().execute(post));
        assertEquals("POST application/x-www-form-urlencoded a=1&b=2", seen);
        assertEquals("reply to POST", post.body);
    }

    @Test
    public void aRefusedConnectionGoesToOnError() throws Exception {
        // Binding a socket and then closing it leaves a port with no listener, so the connection
        // is refused.
        ServerSocket closed = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        int port = closed.getLocalPort();
        closed.close();
        Request request = new Request("http://127.0.0.1:" + port + "/", "GET");
        assertFalse(new HttpRequester().execute(request));
        assertNotNull(request.error);
    }

    @Test
    public void aSecondRequestWhileOneRunsIsRefused() throws Exception {
        HttpRequester requester = new HttpRequester();
        CountDownLatch asked = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // The first request blocks inside getMethod until the test releases it, keeping the
        // requester busy; the asked latch tells the test it has got there.
        Request first = new Request(base + "/echo", "GET") {
            public String getMethod() {
                asked.countDown();
                try {
                    answer.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
                return method;
            }
        };
        Thread thread = new Thread(() -> requester.execute(first));
        thread.start();
        assertTrue(asked.await(5, TimeUnit.SECONDS));
        Request second = new Request(base + "/echo", "GET");
        // The second request is turned away without being used: no error is set, no response is
        // read and its code stays 0.
        assertFalse(requester.execute(second));
        assertNull(second.error);
        assertEquals(0, second.code);
        // Releasing the first request lets it finish normally with the server's reply.
        answer.countDown();
        thread.join(5000);
        assertEquals("reply to GET", first.body);
    }
}
