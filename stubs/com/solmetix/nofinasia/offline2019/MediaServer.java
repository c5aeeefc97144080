package com.solmetix.nofinasia.offline2019;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote media servers the app fetches from: a small HTTP server on loopback that
 * serves the files of one folder (audio files, M3U and PLS playlists) with their content types.
 * Like a SHOUTCAST server it also streams: /stream/NAME sends the folder's file NAME without end,
 * looped and paced at BITRATE kbit/s, to at most MAX_LISTENERS listeners at once, and
 * /stream/7.html is the status page, "CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
 * UNIQUELISTENERS,BITRATE,SONGTITLE", counted from the streams open now: the status is 1 while one
 * is on air, and the song title is the name (without extension) of the file streamed last.
 * Tests start it in process on a free port; for runs, start it on localhost:8000 (see README).
 */
public class MediaServer {

    static final int BITRATE = 128;
    static final int MAX_LISTENERS = 32;

    private final File folder;
    private final HttpServer server;
    /** The open streams, oldest first: each exchange with the name of the file it streams. */
    private final Map<HttpExchange, String> listeners = new LinkedHashMap<>();
    private int peakListeners;
    private volatile boolean stopped;

    public MediaServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.createContext("/stream/", this::serveStream);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The base URL, ending in '/', under which the folder's files are served. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        stopped = true;
        server.stop(0);
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".mp3")) return "audio/mpeg";
        if (lower.endsWith(".ogg")) return "audio/ogg";
        if (lower.endsWith(".wav")) return "audio/wav";
        if (lower.endsWith(".m3u")) return "audio/x-mpegurl";
        if (lower.endsWith(".pls")) return "audio/x-scpls";
        if (lower.endsWith(".html")) return "text/html";
        return "application/octet-stream";
    }

    /** The folder's file at path, or null after answering 404 when there is none. */
    private File find(HttpExchange exchange, String path) throws IOException {
        File file = new File(folder, path);
        if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_NOT_FOUND, -1);
            return null;
        }
        return file;
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        try {
            File file = find(exchange, exchange.getRequestURI().getPath());
            if (file == null)
                return;
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, head ? -1 : file.length());
            if (head)
                return;
            try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; )
                    out.write(buffer, 0, n);
            }
        } finally {
            exchange.close();
        }
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        try {
            String name = exchange.getRequestURI().getPath().substring("/stream/".length());
            if (name.equals("7.html")) {
                byte[] page = ("<html><body>" + status() + "</body></html>").getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/html");
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, page.length);
                exchange.getResponseBody().write(page);
                return;
            }
            File file = find(exchange, name);
            if (file == null)
                return;
            synchronized (listeners) {
                if (listeners.size() >= MAX_LISTENERS) {
                    exchange.sendResponseHeaders(HttpURLConnection.HTTP_UNAVAILABLE, -1);
                    return;
                }
                listeners.put(exchange, file.getName().replaceFirst("\\.[^.]*$", ""));
                peakListeners = Math.max(peakListeners, listeners.size());
            }
            try {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, 0);
                OutputStream out = exchange.getResponseBody();
                byte[] tenthOfASecond = new byte[BITRATE * 1000 / 8 / 10];
                while (!stopped) {
                    try (InputStream in = new FileInputStream(file)) {
                        for (int n; !stopped && (n = in.read(tenthOfASecond)) > 0; ) {
                            out.write(tenthOfASecond, 0, n);
                            out.flush();
                            Thread.sleep(100);
                        }
                    }
                }
            } catch (IOException | InterruptedException e) {
                // The listener went away.
            } finally {
                synchronized (listeners) {
                    listeners.remove(exchange);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private String status() {
        synchronized (listeners) {
            Set<String> addresses = new HashSet<>();
            String song = "";
            for (Map.Entry<HttpExchange, String> listener : listeners.entrySet()) {
                addresses.add(listener.getKey().getRemoteAddress().getAddress().getHostAddress());
                song = listener.getValue();
            }
            return listeners.size() + "," + (listeners.isEmpty() ? 0 : 1) + "," + peakListeners + "," + MAX_LISTENERS + ","
                    + addresses.size() + "," + BITRATE + "," + song;
        }
    }

    /** Serves a folder until killed: {@code MediaServer [folder] [port]}, by default stubs/media on 8000. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/media");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        System.out.println("Serving " + folder + " at " + new MediaServer(folder, port).url());
    }
}
