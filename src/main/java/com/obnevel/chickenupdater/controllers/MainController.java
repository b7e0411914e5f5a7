/*
 * Drives the launcher window at startup: after FXML injects the fields, initialize loads the logo
 * and hands the update sequence to a background thread. That thread polls the server's hello
 * endpoint until it answers, then runs the update and launch steps of the shared UpdateManager,
 * posting every status text back to the JavaFX thread.
 */
package com.obnevel.chickenupdater.controllers;

import com.obnevel.chickenupdater.managers.UpdateManager;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainController implements Initializable {

    private static final Logger logger = LoggerFactory.getLogger(MainController.class);
    /**
     * The same instance that any other getInstance caller receives, so it shares one HttpClient
     * with them.
     */
    private final UpdateManager updateManager = UpdateManager.getInstance();

    @FXML
    private Label statusLabel;

    @FXML
    private ProgressBar progressBar;

    @FXML
    private ImageView logoImageView;

    @Override
    public void initialize(URL url, ResourceBundle resourceBundle) {
        logger.info("MainController initialized.");

        try {
            // A missing resource gives a null stream, which the Image constructor rejects; the
            // catch keeps the window usable without a logo.
            Image logo = new Image(getClass().getResourceAsStream("/Assets/Images/logo.png"));
            logoImageView.setImage(logo);
        } catch (Exception e) {
            logger.warn("Could not load logo image: {}", e.getMessage());
        }

        // Runs on the common pool so initialize returns at once and the blocking get() and sleeps
        // below never hold the JavaFX thread.
        CompletableFuture.runAsync(this::startUpdateProcess);
    }

    private void startUpdateProcess() {
        try {
            updateStatus("Selam bağlantısı için istek gönderiliyor...");

            // Ends only by the return after a launch attempt or by an exception; an unreachable
            // server is retried every 5 seconds with no limit.
            while (true) {
                boolean helloSuccess;
                try {
                    // Blocks this background thread; helloRequest already turns request failures
                    // into false, so this catch only covers interruption or execution errors.
                    helloSuccess = updateManager.helloRequest().get();
                } catch (Exception e) {
                    logger.warn("Hello request failed, retrying...");
                    helloSuccess = false;
                }

                if (helloSuccess) {
                    updateStatus("Bağlantı alındı. Güncellemeye başlanıyor...");
                    // On failure handleUpdate shows its own message and rethrows, which lands in
                    // the outer catch, replaces the label text and skips startGame.
                    updateManager.handleUpdate(statusLabel);
                    Thread.sleep(1000);
                    updateStatus("Güncelleme tamamlandı. Oyun başlatılıyor...");
                    Thread.sleep(1000);
                    // A successful launch exits the JVM inside startGame, so the return is reached
                    // only after a failed launch whose error is already shown.
                    updateManager.startGame(statusLabel);
                    return;
                }

                updateStatus("Sunucuya bağlanılamadı. 5 saniye sonra tekrar denenecek...");
                Thread.sleep(5000);
            }

        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.error("Update process interrupted: {}", e.getMessage());
        } catch (Exception e) {
            logger.error("Update process failed: {}", e.getMessage());
            updateStatus("Güncelleme işlemi başarısız: " + e.getMessage());
        }
    }

    private void updateStatus(String status) {
        // Label changes must happen on the JavaFX thread, so the change is queued there rather
        // than made from the worker.
        Platform.runLater(() -> statusLabel.setText(status));
    }
}
