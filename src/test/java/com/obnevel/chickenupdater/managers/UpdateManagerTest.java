/*
 * Drives UpdateManager against an in-process HTTP server whose handlers act as the API: hello, a
 * version endpoint returning a link and timestamp, a good download and a 404 download, all
 * counting download attempts. Each test gets a fresh temporary home and API property, and reads
 * the label back on the FX thread after the manager's updates.
 */
package com.obnevel.chickenupdater.managers;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.control.Label;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UpdateManagerTest {

    private static final long REMOTE_LAST_MODIFIED = 1_700_000_000_000L;
    /**
     * Filled once with seeded random bytes in startServer, so every run serves the same 1000-byte
     * jar.
     */
    private static final byte[] CLIENT_BYTES = new byte[1000];
    /**
     * Static because the handlers run on server threads. It is reset before each test.
     */
    private static final AtomicInteger downloads = new AtomicInteger();
    private static HttpServer server;
    private static String baseUrl;

    /**
     * The same singleton serves every test while chicken.api.url changes between them, so the
     * tests rely on the URL being looked up per request.
     */
    private final UpdateManager updateManager = UpdateManager.getInstance();
    private final Label statusLabel = new Label();
    private Path clientPath;

    @BeforeAll
    static void startServer() throws IOException {
        Platform.startup(() -> { });
        new Random(7).nextBytes(CLIENT_BYTES);
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        baseUrl = "http://localhost:" + server.getAddress().getPort();
        server.createContext("/api/v2/hello", exchange -> send(exchange, "ok".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/api/v2/version/client", exchange -> {
            // Pins the exact query string, parameter order included.
            assertEquals("download=true&os=linux", exchange.getRequestURI().getQuery());
            send(exchange, String.format("{\"downloadLink\": \"%s/download\", \"lastModified\": %d}",
                    baseUrl, REMOTE_LAST_MODIFIED).getBytes(StandardCharsets.UTF_8));
        });
        // Gives the same version answer but links to /missing, so only the download step fails.
        server.createContext("/broken/version/client", exchange -> send(exchange, String.format(
                "{\"downloadLink\": \"%s/missing\", \"lastModified\": %d}", baseUrl, REMOTE_LAST_MODIFIED)
                .getBytes(StandardCharsets.UTF_8)));
        server.createContext("/download", exchange -> {
            downloads.incrementAndGet();
            send(exchange, CLIENT_BYTES);
        });
        server.createContext("/missing", exchange -> {
            downloads.incrementAndGet();
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @BeforeEach
    void pointAtServer(@TempDir Path home) {
        System.setProperty("user.home", home.toString());
        System.setProperty("chicken.api.url", baseUrl + "/api/v2");
        // The place the manager is expected to write the client under the redirected home.
        clientPath = home.resolve(".chickennetwork/game_version/chicken-client.jar");
        downloads.set(0);
    }

    private static void send(HttpExchange exchange, byte[] body) throws IOException {
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /**
     * runLater tasks run in posting order, so this read comes after any label updates already
     * posted and sees the latest text.
     */
    private String status() throws Exception {
        FutureTask<String> read = new FutureTask<>(statusLabel::getText);
        Platform.runLater(read);
        return read.get(5, TimeUnit.SECONDS);
    }

    @Test
    void helloIsTrueOnlyFor200() throws Exception {
        assertTrue(updateManager.helloRequest().get());
        // /unknown/hello matches no context, so the server answers 404.
        System.setProperty("chicken.api.url", baseUrl + "/unknown");
        assertFalse(updateManager.helloRequest().get());
    }

    @Test
    void missingClientIsDownloaded() throws Exception {
        updateManager.handleUpdate(statusLabel);

        assertArrayEquals(CLIENT_BYTES, Files.readAllBytes(clientPath));
        assertFalse(Files.exists(Path.of(clientPath + ".temp")));
        assertEquals("İndirme tamamlandı!", status());
    }

    @Test
    void upToDateClientIsKept() throws Exception {
        Files.createDirectories(clientPath.getParent());
        // Written now, this 1000-byte file is newer than REMOTE_LAST_MODIFIED, so it counts as
        // current.
        Files.write(clientPath, CLIENT_BYTES);

        updateManager.handleUpdate(statusLabel);

        assertEquals(0, downloads.get());
        assertEquals("Güncel sürüm zaten yüklü.", status());
    }

    @Test
    void olderOrTinyClientIsDownloadedAgain() throws Exception {
        Files.createDirectories(clientPath.getParent());
        // First case: 200 bytes stamped one second older than the remote, replaced because it is
        // out of date.
        Files.write(clientPath, new byte[200]);
        assertTrue(clientPath.toFile().setLastModified(REMOTE_LAST_MODIFIED - 1000));
        updateManager.handleUpdate(statusLabel);
        assertArrayEquals(CLIENT_BYTES, Files.readAllBytes(clientPath));

        // Second case: 99 bytes written now, so newer than the remote, yet still replaced, unlike
        // the 1000-byte file in upToDateClientIsKept.
        Files.write(clientPath, new byte[99]);
        updateManager.handleUpdate(statusLabel);
        assertArrayEquals(CLIENT_BYTES, Files.readAllBytes(clientPath));
        assertEquals(2, downloads.get());
    }

    @Test
    void failedVersionRequestIsReported() throws Exception {
        // The version request hits a path with no context and gets 404, so handleUpdate throws
        // after posting the failure status.
        System.setProperty("chicken.api.url", baseUrl + "/unknown");
        assertThrows(Exception.class, () -> updateManager.handleUpdate(statusLabel));

        assertTrue(status().startsWith("Güncelleme kontrolü başarısız: "), status());
        assertEquals(0, downloads.get());
    }

    @Test
    void failedDownloadIsTriedThreeTimes() throws Exception {
        System.setProperty("chicken.api.url", baseUrl + "/broken");
        // /missing answers 404 on every try. Three attempts are counted, and no jar is left
        // behind.
        assertThrows(Exception.class, () -> updateManager.handleUpdate(statusLabel));

        assertEquals(3, downloads.get());
        assertFalse(Files.exists(clientPath));
    }
}
