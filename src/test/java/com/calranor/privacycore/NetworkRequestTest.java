/*
 * Tests NetworkRequest against an in-process JDK HttpServer that listens on loopback at a port the
 * system picks. The server echoes the method, the X-Game header and the body with status 201 and
 * an X-Answer header, and answers /missing with 404. The execute helper turns the asynchronous
 * callback into a future that it waits on for up to 20 seconds. It returns the status code, the
 * data and the response headers as a list. The tests cover a successful POST, an error status and
 * a port with no server behind it.
 */
package com.calranor.privacycore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {
    /**
     * Port 0 makes the system choose a free port, and a backlog of 0 means the system default.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);

    public NetworkRequestTest() throws Exception {
        // Echoes method, header X-Game and body; /missing answers 404.
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/missing")
                    ? "no such thing".getBytes(StandardCharsets.UTF_8)
                    : (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " "
                       + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("X-Answer", "yes");
            // A positive length makes the response use a fixed length, for example 13 bytes for
            // "no such thing".
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/missing") ? 404 : 201, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        // The server is a field, so each test gets its own. stop(0) closes it at once after every
        // test.
        server.stop(0);
    }

    private Object[] execute(String uri, String method, String[] headers, String payload) throws Exception {
        CompletableFuture<Object[]> answer = new CompletableFuture<>();
        // Headers are passed as a flat name, value array. The callback's other arguments are
        // ignored and only code, data and headers are kept.
        new NetworkRequest().ExecuteRequest(uri, method,
                (callback, state, code, data, responseHeaders) -> answer.complete(new Object[]{code, data, Arrays.asList(responseHeaders)}),
                headers, 5, payload);
        return answer.get(20, TimeUnit.SECONDS);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void javaFormPostsHeadersAndBodyAndReportsTheAnswer() throws Exception {
        Object[] answer = execute(url("/echo"), "POST", new String[]{"X-Game", "g1"}, "{\"a\":1}");
        assertEquals(201, answer[0]);
        assertEquals("POST g1 {\"a\":1}", answer[1]);
        String headers = answer[2].toString();
        // In the list's toString an adjacent name and value appear as "X-Answer, yes". The check
        // is lowercased so the case of the header name does not matter.
        assertTrue(headers, headers.toLowerCase().contains("x-answer, yes"));
    }

    @Test
    public void errorStatusReportsTheErrorBody() throws Exception {
        Object[] answer = execute(url("/missing"), "GET", null, null);
        assertEquals(404, answer[0]);
        assertEquals("no such thing", answer[1]);
    }

    @Test
    public void noAnswerIsReportedWithCodeZero() throws Exception {
        int port;
        // Opens a free loopback port and closes it again, so nothing is listening there when the
        // request is sent.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Object[] answer = execute("http://127.0.0.1:" + port + "/", "GET", null, "");
        assertEquals(0, answer[0]);
        // With no server answering, the code is 0 and the data is not empty.
        assertFalse(answer[1].toString().isEmpty());
    }
}
