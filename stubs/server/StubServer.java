/*
 * Stand-in for the servers that the app talks to and that can't be had here: the app's own
 * server (ad event logging at /logging/ad.php, the VAST files that the preroll zones point at)
 * and the ad network's hosts. It serves the files of one folder by path (the query is not looked
 * at), answers 200 to /logging/ad.php, and prints every request it gets.
 *
 * Run: java stubs/server/StubServer.java PORT FOLDER
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;

public class StubServer implements HttpHandler {
    /** Every request's path and query, in the order they came. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final HttpServer http;
    private final File folder;

    public StubServer(int port, File folder) throws IOException {
        this.folder = folder;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        String request = exchange.getRequestURI().toString();
        System.out.println("stub: " + exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + request);
        requests.add(request);
        String path = exchange.getRequestURI().getPath();
        File file = new File(folder, path);
        byte[] body = new byte[0];
        int status = 200;
        if (file.isFile()) {
            body = Files.readAllBytes(file.toPath());
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".xml") ? "text/xml" : path.endsWith(".mp4") ? "video/mp4" : "application/octet-stream");
        } else if (!path.equals("/logging/ad.php")) {
            status = 404;
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        new StubServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("stub: serving " + args[1] + " on port " + args[0]);
    }
}
