/*
 * Keeps the local game client jar current and launches it. A caller first checks reachability with
 * helloRequest, then handleUpdate fetches the remote version metadata, compares it with the jar
 * under ~/.chickennetwork/game_version and downloads it when stale, and finally startGame runs
 * that jar with a located java executable and ends this JVM. The single instance shares one
 * HttpClient and ObjectMapper across all calls, and every status message goes to a caller-supplied
 * Label through the JavaFX thread.
 */
package com.obnevel.chickenupdater.managers;

import com.obnevel.chickenupdater.config.ApiConfig;
import com.obnevel.chickenupdater.models.RemoteFile;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.scene.control.Label;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateManager {

    private static final Logger logger = LoggerFactory.getLogger(UpdateManager.class);
    /**
     * Created lazily by getInstance; the synchronized method ensures racing threads still build
     * only one.
     */
    private static UpdateManager instance;
    private final HttpClient httpClient;
    private final ObjectMapper objectMapper;

    private UpdateManager() {
        // The 30-second connect timeout covers every request from this client; each request also
        // sets its own overall timeout.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(30))
                .build();
        this.objectMapper = new ObjectMapper();
    }

    public static synchronized UpdateManager getInstance() {
        if (instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    /**
     * The future completes with false, never exceptionally, for a timeout, a connection error or
     * any status other than 200.
     */
    public CompletableFuture<Boolean> helloRequest() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                String url = ApiConfig.getApiUrl() + "/hello";
                HttpRequest request = HttpRequest.newBuilder()
                        .uri(URI.create(url))
                        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36")
                        .timeout(Duration.ofSeconds(10))
                        .GET()
                        .build();

                HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
                // Only exactly 200 counts; the default HttpClient does not follow redirects, so a
                // 3xx answer also yields false.
                return response.statusCode() == 200;
            } catch (Exception e) {
                logger.error("Hello request failed: {}", e.getMessage());
                return false;
            }
        });
    }

    /**
     * Steps run in order: ensure the folder, fetch metadata, decide, download. Any failure is
     * shown on the label and rethrown so the caller can stop before launching.
     */
    public void handleUpdate(Label statusLabel) throws Exception {
        try {
            Path chickenNetworkPath = Paths.get(System.getProperty("user.home"), ".chickennetwork");
            Path gameVersionPath = chickenNetworkPath.resolve("game_version");

            // Create directories if not exists
            Files.createDirectories(gameVersionPath);

            RemoteFile remoteFile = getRemoteClientFile();
            Path clientPath = gameVersionPath.resolve("chicken-client.jar");

            boolean updateNeeded = requiresUpdate(remoteFile, clientPath);

            if (updateNeeded) {
                downloadFromRemote(remoteFile.getDownloadLink(), clientPath, statusLabel);
            } else {
                updateStatus(statusLabel, "Güncel sürüm zaten yüklü.");
            }
        } catch (Exception e) {
            logger.error("Update handling failed: {}", e.getMessage());
            updateStatus(statusLabel, "Güncelleme kontrolü başarısız: " + e.getMessage());
            throw e;
        }
    }

    /**
     * Rebuilds the same path as handleUpdate by hand, so the two must stay in step or the launched
     * jar differs from the updated one.
     */
    public void startGame(Label statusLabel) {
        try {
            String userHome = System.getProperty("user.home");
            Path chickenNetworkPath = Paths.get(userHome).resolve(".chickennetwork");
            Path gameVersionPath = chickenNetworkPath.resolve("game_version");
            Path clientPath = gameVersionPath.resolve("chicken-client.jar");

            logger.info("User home: {}", userHome);
            logger.info("Game path: {}", gameVersionPath.toAbsolutePath());
            logger.info("Client JAR: {}", clientPath.toAbsolutePath());

            // ProcessBuilder.start fails when its working folder is missing, so the folder is
            // ensured even if no jar was downloaded.
            Files.createDirectories(gameVersionPath);

            String javaPath = getEmbeddedJavaPath();
            logger.info("Using Java: {}", javaPath);

            ProcessBuilder processBuilder = new ProcessBuilder(javaPath, "-jar", clientPath.toString());
            // The client's relative file paths resolve under game_version.
            processBuilder.directory(gameVersionPath.toFile());

            // Share the launcher's standard streams with the client
            processBuilder.inheritIO();

            logger.info("processbuilder command: {}", String.join(" ", processBuilder.command()));
            Process process = processBuilder.start();
            logger.info("Game started with PID: {}", process.pid());

            // The child process keeps running after this JVM exits; Platform.exit stops the JavaFX
            // runtime and System.exit also ends the background updater thread.
            Thread.sleep(500);
            Platform.exit();
            System.exit(0);

        } catch (Exception e) {
            // Returns normally after a failure, so callers learn of it only because the JVM is
            // still running.
            updateStatus(statusLabel, "Client başlatılamadı: " + e.getMessage());
            logger.error("Failed to start game: {}", e.getMessage());
        }
    }


    /**
     * Prefers the java of the runtime running this launcher, found from java.home, with per-OS
     * candidates in order of preference. Three passes: first a path that exists and is executable,
     * then one that merely exists, then the first candidate regardless. The bare "java" entry is a
     * relative File, so it passes the checks only if a file of that name sits in the current
     * folder.
     */
    private String getEmbeddedJavaPath() {
        String javaHome = System.getProperty("java.home");
        String os = System.getProperty("os.name").toLowerCase();

        logger.info("java.home: {}", javaHome);

        String[] possiblePaths;

        if (os.contains("win")) {
            possiblePaths = new String[]{
                    Paths.get(javaHome, "bin", "java.exe").toString(),
                    Paths.get(javaHome, "bin", "javaw.exe").toString(),
                    Paths.get(javaHome, "java.exe").toString(),
                    "java"
            };
        } else if (os.contains("mac")) {
            possiblePaths = new String[]{
                    Paths.get(javaHome, "bin", "java").toString(),
                    Paths.get(javaHome, "..", "..", "runtime", "Contents", "Home", "bin", "java").normalize().toString(),
                    Paths.get(javaHome, "Contents", "Home", "bin", "java").toString(),
                    "/usr/bin/java",
                    "java"
            };
        } else { // Linux & others
            possiblePaths = new String[]{
                    Paths.get(javaHome, "bin", "java").toString(),
                    Paths.get(javaHome, "java").toString(),
                    "/usr/bin/java",
                    "java"
            };
        }

        // Check each path to see if it exists and is executable
        for (String path : possiblePaths) {
            File file = new File(path);
            logger.info("Checking Java path: {} - exists: {}, canExecute: {}", path, file.exists(), file.canExecute());
            if (file.exists() && file.canExecute()) {
                return path;
            }
        }

        // If none work, just try each path if it exists (even if not executable)
        for (String path : possiblePaths) {
            File file = new File(path);
            if (file.exists()) {
                logger.warn("Using Java path without execute check: {}", path);
                return path;
            }
        }

        // As last resort, return the first path
        logger.warn("No Java executable found, using default: {}", possiblePaths[0]);
        // This path may not exist; ProcessBuilder.start then throws an IOException, which
        // startGame catches and shows.
        return possiblePaths[0];
    }



    /**
     * Returns true when the jar is missing, shorter than 100 bytes (an empty or cut-off leftover),
     * or its modification time in epoch milliseconds is earlier than the remote lastModified;
     * equal values mean no update.
     */
    private boolean requiresUpdate(RemoteFile remoteFile, Path clientPath) {
        File file = clientPath.toFile();
        if (!file.exists()) {
            logger.info("Client file does not exist, update required.");
            return true;
        }

        if (file.length() < 100) { // Super tiny file check
            logger.info("Client file is too small, update required.");
            return true;
        }

        long localLastModified = file.lastModified();
        boolean needsUpdate = localLastModified < remoteFile.getLastModified();

        logger.info("Local: {}, Remote: {}, Needs update: {}",
                localLastModified, remoteFile.getLastModified(), needsUpdate);

        return needsUpdate;
    }

    private RemoteFile getRemoteClientFile() throws Exception {
        HardwareManager hardwareManager = HardwareManager.getInstance();
        // The os query value comes from HardwareManager, so the server can pick a build per
        // platform.
        String url = ApiConfig.getApiUrl() + "/version/client?download=true&os=" + hardwareManager.getOperatingSystem();

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36")
                .timeout(Duration.ofSeconds(30))
                .GET()
                .build();

        HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        String responseBody = response.body();
        // If downloadLink or lastModified is absent, json.get returns null and the next lines
        // throw, which handleUpdate reports and rethrows.
        JsonNode json = objectMapper.readTree(responseBody);

        RemoteFile remoteFile = new RemoteFile();
        remoteFile.setDownloadLink(json.get("downloadLink").asText());
        remoteFile.setLastModified(json.get("lastModified").asLong());

        return remoteFile;
    }

    /**
     * Makes up to 3 attempts with a 10-second pause between them, writing to finalPath plus
     * ".temp" so the old jar stays in place until a complete copy exists. After the third failure
     * the last exception is rethrown.
     */
    private void downloadFromRemote(String urlString, Path finalPath, Label statusLabel) throws Exception {
        int maxRetries = 3;
        int retryCount = 0;
        boolean success = false;

        while (!success && retryCount < maxRetries) {
            try {
                URL url = URI.create(urlString).toURL();
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(30000);
                // The read timeout limits each single read, not the whole download.
                connection.setReadTimeout(30 * 60 * 1000); // 30 minutes

                // Browser-like headers
                connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/121.0.0.0 Safari/537.36");
                connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,image/webp,*/*;q=0.8");
                connection.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
                connection.setRequestProperty("Connection", "keep-alive");
                connection.setRequestProperty("Cache-Control", "no-cache, no-store, must-revalidate");
                connection.setRequestProperty("Pragma", "no-cache");

                // Returns -1 when the server sends no Content-Length; progress then shows only
                // megabytes and the completeness check below is skipped.
                long totalBytes = connection.getContentLengthLong();

                Path tempPath = Paths.get(finalPath.toString() + ".temp");
                // Removes a partial file left by an earlier failed attempt, since each attempt
                // restarts from byte zero.
                Files.deleteIfExists(tempPath);

                try (InputStream inputStream = connection.getInputStream();
                     BufferedInputStream bis = new BufferedInputStream(inputStream);
                     FileOutputStream fos = new FileOutputStream(tempPath.toFile())) {

                    byte[] buffer = new byte[81920];
                    int bytesRead;
                    long downloadedBytes = 0;
                    long lastUpdateTime = System.currentTimeMillis();

                    while ((bytesRead = bis.read(buffer)) != -1) {
                        fos.write(buffer, 0, bytesRead);
                        downloadedBytes += bytesRead;
                        long currentTime = System.currentTimeMillis();

                        // Limits label updates to about two per second so the JavaFX queue is not
                        // flooded. Example: 52,428,800 of 104,857,600 bytes shows "50.00 MB /
                        // 100.00 MB (%50.00)", where %% prints the literal percent sign.
                        if (currentTime - lastUpdateTime > 500) {
                            lastUpdateTime = currentTime;
                            if (totalBytes > 0) {
                                double percentage = (double) downloadedBytes / totalBytes * 100;
                                updateStatus(statusLabel, String.format("İndiriliyor: %.2f MB / %.2f MB (%%%.2f)",
                                        downloadedBytes / 1024.0 / 1024.0,
                                        totalBytes / 1024.0 / 1024.0,
                                        percentage));
                            } else {
                                updateStatus(statusLabel, String.format("İndiriliyor: %.2f MB", downloadedBytes / 1024.0 / 1024.0));
                            }
                        }
                    }

                    fos.flush();
                }

                // Catches only a shortfall against Content-Length; for 90 MB received of 100 MB
                // expected the IOException counts as a failed attempt and triggers a retry.
                if (totalBytes > 0 && Files.size(tempPath) < totalBytes) {
                    throw new IOException("İndirme eksik: " + Files.size(tempPath) + " / " + totalBytes);
                }

                // Files.move without REPLACE_EXISTING fails when the target exists, so the old jar
                // is deleted first.
                Files.deleteIfExists(finalPath);
                Files.move(tempPath, finalPath);

                success = true;
                updateStatus(statusLabel, "İndirme tamamlandı!");
                logger.info("Download completed successfully.");

            } catch (Exception e) {
                // Every exception, including the incomplete-download check, uses up one of the 3
                // attempts.
                retryCount++;
                logger.error("Download failed (attempt {}/{}): {}", retryCount, maxRetries, e.getMessage());
                if (retryCount < maxRetries) {
                    updateStatus(statusLabel, String.format("İndirmede hata oldu, 10 saniye bekleniyor. %d/%d", retryCount, maxRetries));
                    try {
                        Thread.sleep(10000); // 10 seconds delay
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored and the loop goes on to the next attempt.
                        Thread.currentThread().interrupt();
                    }
                } else {
                    updateStatus(statusLabel, "İndirme başarısız oldu. Lütfen tekrar deneyin.");
                    throw e;
                }
            }
        }
    }



    /**
     * Queues the text change on the JavaFX thread, since downloads and checks run on a worker
     * thread.
     */
    private void updateStatus(Label statusLabel, String status) {
        Platform.runLater(() -> statusLabel.setText(status));
    }
}
