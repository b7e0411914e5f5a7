// Stand-in for the update server (not rebuilt here): answers the launcher's hello, version and download
// requests on localhost, computing each answer from the client jar it serves.
// Run: java stubs/UpdateServer.java <port> <client jar>
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class UpdateServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        File client = new File(args[1]);
        String downloadPath = "/download/" + client.getName();
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/api/v2/hello", exchange -> send(exchange, "Merhaba".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/api/v2/version/client", exchange -> send(exchange, String.format(
                "{\"downloadLink\": \"http://localhost:%d%s\", \"lastModified\": %d}",
                port, downloadPath, client.lastModified()).getBytes(StandardCharsets.UTF_8)));
        server.createContext(downloadPath, exchange -> send(exchange, Files.readAllBytes(client.toPath())));
        server.start();
        System.out.println("Update server stand-in on http://localhost:" + port + "/api/v2 serving " + client);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
