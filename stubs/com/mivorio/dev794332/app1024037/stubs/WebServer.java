// Stand-in for the web server that the remote file and remote playlist entries point at
// (http://127.0.0.1:8080/). It serves the files of one folder, stubs/www by default.
package com.mivorio.dev794332.app1024037.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class WebServer {
    public static final int PORT = 8080;
    public static final String ROOT = "stubs/www";

    private final HttpServer server;
    private final Path root;

    private WebServer(HttpServer server, Path root) {
        this.server = server;
        this.root = root;
    }

    /** Starts the stand-in on 127.0.0.1 at the given port (0 picks a free one), serving the files under root. */
    public static WebServer start(int port, File root) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        WebServer stub = new WebServer(http, root.toPath().toAbsolutePath().normalize());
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
        Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(root) || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            String type = URLConnection.guessContentTypeFromName(file.toString());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, Files.size(file));
            Files.copy(file, exchange.getResponseBody());
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
        File root = new File(args.length > 1 ? args[1] : ROOT);
        System.out.println("Web server stand-in on http://127.0.0.1:" + start(port, root).getPort() + "/ serving " + root);
    }
}
