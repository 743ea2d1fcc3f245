package com.bririvia.rajamziane;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * An HTTP server on 127.0.0.1 for the download tests. A path answers with the status, content type
 * and body set for it, and 404 if none is; each request's Accept header is kept. A held answer
 * sends half its body, counts down requested, and sends the rest once release is counted down.
 */
final class TestServer implements AutoCloseable {
    private final HttpServer server;
    private final Map<String, Object[]> answers = new ConcurrentHashMap<>();
    final Map<String, String> acceptHeaders = new ConcurrentHashMap<>();
    final CountDownLatch requested = new CountDownLatch(1);
    final CountDownLatch release = new CountDownLatch(1);

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            acceptHeaders.put(path, accept == null ? "" : accept);
            Object[] answer = answers.getOrDefault(path, new Object[] {404, "text/plain", new byte[0], false});
            exchange.getResponseHeaders().set("Content-Type", (String) answer[1]);
            byte[] body = (byte[]) answer[2];
            exchange.sendResponseHeaders((Integer) answer[0], body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                int sent = (Boolean) answer[3] ? body.length / 2 : body.length;
                out.write(body, 0, sent);
                if (sent < body.length) {
                    out.flush();
                    requested.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    out.write(body, sent, body.length - sent);
                }
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
        });
        server.start();
    }

    /**
     * Serves the body at path and returns the path's URL.
     */
    String serve(String path, int status, String contentType, byte[] body) {
        answers.put(path, new Object[] {status, contentType, body, false});
        return url(path);
    }

    String serveHeld(String path, String contentType, byte[] body) {
        answers.put(path, new Object[] {200, contentType, body, true});
        return url(path);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        release.countDown();
        server.stop(0);
    }
}
