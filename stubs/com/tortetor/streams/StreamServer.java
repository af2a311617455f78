/*
 * Stands in for the radio stations' stream servers (outside servers that cannot be had here).
 * A small HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver) that answers GET for the
 * paths it was handed, with the bytes it was handed: playlists (m3u/m3u8 text) and audio that the
 * test or run made on this machine. A path it was told to fail answers that status with no body;
 * any other path answers 404 with a short text body, as a web server does. It keeps the requests
 * it got (path and user-agent) so that a test can see what the app fetched.
 * The app reaches it through the station list: the backend replacement's GET /stations/<version>
 * carries stations whose URLs start with getBaseUrl().
 */
package com.tortetor.streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class StreamServer {
    /** What a path answers. */
    private static class Entry {
        final int status;
        final String contentType;
        final byte[] body;

        Entry(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor;
    private final Map<String, Entry> entries = new HashMap<>();
    /** "path user-agent" of each request, oldest first. */
    private final List<String[]> requests = new ArrayList<>();

    private StreamServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        executor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "streams");
            thread.setDaemon(true);
            return thread;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static StreamServer start() throws IOException {
        StreamServer streams = new StreamServer();
        streams.server.start();
        return streams;
    }

    /** Where the streams are, e.g. "http://127.0.0.1:40125". */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** GET path answers 200 with body as contentType. */
    public synchronized void put(String path, String contentType, byte[] body) {
        entries.put(path, new Entry(200, contentType, body.clone()));
    }

    /** GET path answers a playlist made of these lines. */
    public void putPlaylist(String path, String... lines) {
        put(path, "application/vnd.apple.mpegurl", (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** GET path answers status with no body (a stream that is down). */
    public synchronized void fail(String path, int status) {
        entries.put(path, new Entry(status, "text/plain", new byte[0]));
    }

    /** The paths requested so far, oldest first. */
    public synchronized List<String> getRequestedPaths() {
        List<String> paths = new ArrayList<>();
        for (String[] request : requests) paths.add(request[0]);
        return paths;
    }

    /** The user-agent header of each request so far, oldest first. */
    public synchronized List<String> getUserAgents() {
        List<String> agents = new ArrayList<>();
        for (String[] request : requests) agents.add(request[1]);
        return agents;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        String path = exchange.getRequestURI().getPath();
        Entry entry;
        synchronized (this) {
            requests.add(new String[]{path, exchange.getRequestHeaders().getFirst("User-Agent")});
            entry = exchange.getRequestMethod().equals("GET") ? entries.get(path) : null;
        }
        if (entry == null) {
            entry = new Entry(exchange.getRequestMethod().equals("GET") ? 404 : 405, "text/plain",
                    ("No stream at " + path + "\n").getBytes(StandardCharsets.UTF_8));
        }
        exchange.getResponseHeaders().set("Content-Type", entry.contentType);
        exchange.sendResponseHeaders(entry.status, entry.body.length == 0 ? -1 : entry.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(entry.body);
        }
    }
}
