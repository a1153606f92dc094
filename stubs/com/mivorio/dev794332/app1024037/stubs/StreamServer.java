// Stand-in for the radio stream server that the live-stream entries point at (http://127.0.0.1:8000/).
// It serves a short generated audio stream at / and, at /7.html, the server's status page, filled
// from its own counters: CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
package com.mivorio.dev794332.app1024037.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class StreamServer {
    public static final int PORT = 8000;
    static final String SONG_TITLE = "Stand-in Radio - Test Tone, 440 Hz";
    private static final int MAX_LISTENERS = 32, RATE = 8000, SECONDS = 3;

    private final HttpServer server;
    private final Set<InetAddress> listenersSeen = new HashSet<>();
    private int listeners, peak;

    private StreamServer(HttpServer server) {
        this.server = server;
    }

    /** Starts the stand-in on 127.0.0.1 at the given port (0 picks a free one). */
    public static StreamServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        StreamServer stub = new StreamServer(http);
        http.createContext("/", stub::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.equals("/7.html")) {
            byte[] page;
            synchronized (this) {
                page = ("<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners + ",1,"
                        + peak + "," + MAX_LISTENERS + "," + listenersSeen.size() + "," + RATE * 16 / 1000 + ","
                        + SONG_TITLE + "</body></html>").getBytes("UTF-8");
            }
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
        } else if (path.equals("/")) {
            stream(exchange);
        } else {
            exchange.sendResponseHeaders(404, -1);
        }
        exchange.close();
    }

    /** Sends a 440 Hz tone as 16-bit mono PCM WAV, paced in real time while it counts as a listener. */
    private void stream(HttpExchange exchange) throws IOException {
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
            exchange.getResponseHeaders().set("icy-name", "Stand-in Radio");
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

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        System.out.println("Stream server stand-in on http://127.0.0.1:" + start(port).getPort() + "/");
    }
}
