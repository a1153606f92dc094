// Stand-in for the two servers that the data's URLs point at, both on 127.0.0.1:
// - the radio stream server of the live-stream entries (http://127.0.0.1:8000/): a short generated
//   audio stream at / and, at /7.html, the status page filled from its own counters:
//   CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE;
// - the web server of the remote file and remote playlist entries (http://127.0.0.1:8080/), which
//   serves the files of one folder, stubs/www by default.
package com.mivorio.dev794332.app1024037.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StubServers {
    public static final int STREAM_PORT = 8000, WEB_PORT = 8080;
    public static final String WEB_ROOT = "stubs/www";
    static final String SONG_TITLE = "Stand-in Radio - Test Tone, 440 Hz";
    private static final int MAX_LISTENERS = 32, RATE = 8000, SECONDS = 3;

    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer stream, web;
    private final Path webRoot;
    private final Set<InetAddress> listenersSeen = new HashSet<>();
    private int listeners, peak;

    private StubServers(int streamPort, int webPort, File webRoot) throws IOException {
        this.webRoot = webRoot.toPath().toAbsolutePath().normalize();
        stream = listen(streamPort, this::handleStream);
        web = listen(webPort, this::handleFile);
    }

    /** Starts both stand-ins at their fixed ports, the web server serving stubs/www. */
    public static StubServers start() throws IOException {
        return start(STREAM_PORT, WEB_PORT, new File(WEB_ROOT));
    }

    /** Starts both stand-ins at the given ports (0 picks a free one). */
    public static StubServers start(int streamPort, int webPort, File webRoot) throws IOException {
        return new StubServers(streamPort, webPort, webRoot);
    }

    private HttpServer listen(int port, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", handler);
        server.setExecutor(executor);
        server.start();
        return server;
    }

    public int getStreamPort() {
        return stream.getAddress().getPort();
    }

    public int getWebPort() {
        return web.getAddress().getPort();
    }

    public void stop() {
        stream.stop(0);
        web.stop(0);
        executor.shutdownNow();
    }

    private void handleStream(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            byte[] page;
            synchronized (this) {
                // STREAMSTATUS is always 1 and the song title never changes here, whereas a real
                // stream server reports 0 while no source is connected and shows the current
                // title; the bitrate field is 8000 * 16 / 1000 = 128.
                page = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners + ",1,"
                        + peak + "," + MAX_LISTENERS + "," + listenersSeen.size() + "," + RATE * 16 / 1000 + ","
                        + SONG_TITLE + "</body></html>").getBytes("UTF-8");
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        } else if (path.equals("/")) {
            sendTone(exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    /** Sends a 440 Hz tone as 16-bit mono PCM WAV, paced in real time while it counts as a listener. */
    private void sendTone(HttpExchange exchange) throws IOException {
        synchronized (this) {
            peak = Math.max(peak, ++listeners);
            listenersSeen.add(exchange.getRemoteAddress().getAddress());
        }
        try {
            int samples = RATE * SECONDS;
            ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
            wav.put("RIFF".getBytes("US-ASCII")).putInt(36 + samples * 2).put("WAVEfmt ".getBytes("US-ASCII"))
                    .putInt(16).putShort((short) 1).putShort((short) 1).putInt(RATE).putInt(RATE * 2)
                    .putShort((short) 2).putShort((short) 16).put("data".getBytes("US-ASCII")).putInt(samples * 2);
            for (int i = 0; i < samples; i++) {
                wav.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, wav.capacity());
            OutputStream out = exchange.getResponseBody();
            for (int at = 0; at < wav.capacity(); at += RATE / 5) {
                out.write(wav.array(), at, Math.min(RATE / 5, wav.capacity() - at));
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    private void handleFile(HttpExchange exchange) throws IOException {
        Path file = webRoot.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(webRoot) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String type = URLConnection.guessContentTypeFromName(file.toString());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, exchange.getResponseBody());
        }
        exchange.close();
    }

    /** Arguments: [stream port] [web port] [web folder]. */
    public static void main(String[] args) throws IOException {
        StubServers servers = start(args.length > 0 ? Integer.parseInt(args[0]) : STREAM_PORT,
                args.length > 1 ? Integer.parseInt(args[1]) : WEB_PORT, new File(args.length > 2 ? args[2] : WEB_ROOT));
        System.out.println("Stream server stand-in on http://127.0.0.1:" + servers.getStreamPort()
                + "/, web server stand-in on http://127.0.0.1:" + servers.getWebPort() + "/");
    }
}
