package com.solmetix.nofinasia.offline2019;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

/**
 * Stand-in for the remote media servers the app fetches from: a small HTTP server on loopback that
 * serves the files of one folder (audio files, M3U and PLS playlists) with their content types.
 * Tests start it in process on a free port; for runs, start it on localhost:8000 (see README).
 */
public class MediaServer {

    private final File folder;
    private final HttpServer server;

    public MediaServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serveFile);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    /** The base URL, ending in '/', under which the folder's files are served. */
    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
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

    private void serveFile(HttpExchange exchange) throws IOException {
        try {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.getCanonicalPath().startsWith(folder.getCanonicalPath()) || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
            boolean head = "HEAD".equals(exchange.getRequestMethod());
            exchange.sendResponseHeaders(200, head ? -1 : file.length());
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

    /** Serves a folder until killed: {@code MediaServer [folder] [port]}, by default stubs/media on 8000. */
    public static void main(String[] args) throws IOException {
        File folder = new File(args.length > 0 ? args[0] : "stubs/media");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8000;
        System.out.println("Serving " + folder + " at " + new MediaServer(folder, port).url());
    }
}
