/*
 * Gives the download tests a real local HTTP server whose answers depend only on the request path.
 * Tests build URLs with url and count down release to let /slow/ requests finish at a chosen
 * moment. They close the server with try-with-resources.
 */
package com.telnenia.classicalmusicoffline;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the tests: /slow/... answers only once release is counted down,
 * /page.html is an HTML page, /missing.ogg is 404, any other path is audio of SIZE bytes.
 */
final class TestServer implements AutoCloseable {
    static final int SIZE = 100000;
    final CountDownLatch release = new CountDownLatch(1);
    private final HttpServer server;

    TestServer() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the bound address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            try {
                if (path.startsWith("/slow/")) {
                    // Waits at most ten seconds and then answers anyway; an interrupt also ends
                    // the wait.
                    release.await(10, TimeUnit.SECONDS);
                }
            } catch (InterruptedException ignored) {
            }
            if (path.equals("/missing.ogg")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/ogg");
                // The declared length matches the SIZE zero bytes written below.
                exchange.sendResponseHeaders(200, SIZE);
                try (OutputStream body = exchange.getResponseBody()) {
                    body.write(new byte[SIZE]);
                }
            }
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        // Counting down first lets any /slow/ handler that is still waiting finish; stop(0) then
        // closes the server without delay.
        release.countDown();
        server.stop(0);
    }
}
