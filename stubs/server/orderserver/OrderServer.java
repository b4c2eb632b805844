package orderserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ordering server behind BuildConfig.HOST, which can't be had here: serves
 * GET /NAME from NAME.json in its data folder (menu, promotions, cuisines, orders), keeps what
 * is posted to /feedback and lists it at GET /feedback. Listens on loopback only.
 */
public class OrderServer {
    private final HttpServer server;
    private final Path data;
    private final List<String> feedback = new CopyOnWriteArrayList<>();

    public OrderServer(Path data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * The base address the app's host setting takes.
     */
    public String getAddress() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        int status = 200;
        if (name.equals("feedback") && exchange.getRequestMethod().equals("POST")) {
            feedback.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            body = "{}".getBytes(StandardCharsets.UTF_8);
        } else if (name.equals("feedback")) {
            body = ("[" + String.join(",", feedback) + "]").getBytes(StandardCharsets.UTF_8);
        } else {
            Path file = data.resolve(name + ".json");
            if (!Files.isRegularFile(file)) {
                status = 404;
                body = "{}".getBytes(StandardCharsets.UTF_8);
            } else {
                body = Files.readAllBytes(file);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
