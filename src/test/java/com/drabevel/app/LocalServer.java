package com.drabevel.app;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** An HTTP server on 127.0.0.1 that keeps every request it receives and answers with a set status and body. */
final class LocalServer implements AutoCloseable {

    /** One request as received. */
    static final class Request {
        final String path;
        final String apikey;
        final String authorization;
        final String body;

        Request(String path, String apikey, String authorization, String body) {
            this.path = path;
            this.apikey = apikey;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final LinkedBlockingQueue<Request> requests = new LinkedBlockingQueue<>();
    volatile int status = 200;
    volatile byte[] reply = new byte[0];
    /** While set, each answer waits (up to 5 s) for it to be counted down. */
    volatile CountDownLatch hold;

    LocalServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                requests.add(new Request(exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("apikey"),
                        exchange.getRequestHeaders().getFirst("Authorization"),
                        new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            CountDownLatch h = hold;
            if (h != null) {
                try { h.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            }
            byte[] out = reply;
            exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
            if (out.length > 0) exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** The next request, waiting up to 5 s for it. */
    Request next() throws InterruptedException {
        Request r = requests.poll(5, TimeUnit.SECONDS);
        if (r == null) throw new AssertionError("no request reached the server");
        return r;
    }

    /** The next request if one comes within the given time, else null. */
    Request next(long ms) throws InterruptedException {
        return requests.poll(ms, TimeUnit.MILLISECONDS);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
