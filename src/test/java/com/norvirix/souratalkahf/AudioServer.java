/*
 * Serves downloads for tests from a loopback port that the system picks, and url() builds links to
 * it. Each body is built by bytes() from the request path alone, so a test can compute the
 * expected file without asking the server. The path also picks the status code and content type. A
 * /slow request flushes half its body, counts down slowStarted, then blocks until release() or
 * close() counts down slowRelease, so a test can act while a download is half done.
 */
package com.norvirix.souratalkahf;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for downloads: /missing* answers 404, *.html a page, anything else
 * audio bytes made from its path; /slow* sends half of them, then waits for release.
 */
final class AudioServer implements AutoCloseable {
    private final HttpServer server;
    /**
     * The count is one, so only the first slow request opens it. Later slow requests find it
     * already open.
     */
    final CountDownLatch slowStarted = new CountDownLatch(1);
    private final CountDownLatch slowRelease = new CountDownLatch(1);

    AudioServer() throws IOException {
        // Port 0 lets the system choose a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bytes(path);
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // The full length is declared before any bytes are written, so a slow client knows the
            // total while only half has arrived. A 404 still sends the same path-derived body.
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (path.startsWith("/slow")) {
                    out.write(body, 0, body.length / 2);
                    out.flush();
                    slowStarted.countDown();
                    // The result of the timed wait is ignored, so after ten seconds the second
                    // half is written anyway.
                    slowRelease.await(10, TimeUnit.SECONDS);
                    out.write(body, body.length / 2, body.length - body.length / 2);
                } else {
                    out.write(body);
                }
            } catch (InterruptedException | IOException e) {
                // the client went away
            }
        });
        // Each exchange needs its own thread, or a blocked /slow handler would stall every other
        // request.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    static byte[] bytes(String path) {
        // For "/first.mp3" (10 chars) the unit "/first.mp3 " is 11 bytes and is repeated 40000 /
        // 11 = 3636 times, giving 39996 bytes.
        return (path + " ").repeat(40000 / (path.length() + 1)).getBytes(StandardCharsets.UTF_8);
    }

    void release() {
        slowRelease.countDown();
    }

    @Override
    public void close() {
        // The latch is released first so that a handler blocked on it can end before the server
        // stops.
        release();
        server.stop(0);
    }
}
