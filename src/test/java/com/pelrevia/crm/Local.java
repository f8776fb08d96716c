package com.pelrevia.crm;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/** A test's backend: answers a path with its "status body" (else 404), logs "path body" of POSTs. */
final class Local {
    final Map<String, String> answers = new ConcurrentHashMap<>();
    final List<String> requests = new CopyOnWriteArrayList<>();
    final HttpServer server;

    Local() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String got = ex.getRequestURI().getPath() + " " + new String(ex.getRequestBody().readAllBytes(), UTF_8);
            if ("POST".equals(ex.getRequestMethod())) requests.add(got);
            String[] a = answers.getOrDefault(ex.getRequestURI().getPath(), "404 ").split(" ", 2);
            byte[] body = a[1].getBytes(UTF_8);
            ex.sendResponseHeaders(Integer.parseInt(a[0]), body.length > 0 ? body.length : -1);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        route(server.getAddress().getPort());
    }

    /** Sends every https URL to 127.0.0.1:port. Set once a JVM; sandboxes reload this class. */
    static void route(int port) {
        System.setProperty("pelrevia.port", String.valueOf(port));
        if (System.getProperties().put("pelrevia.routed", "yes") != null) return;
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                return new URL("http", "127.0.0.1", Integer.getInteger("pelrevia.port"), u.getFile()).openConnection();
            }
        });
    }
}
