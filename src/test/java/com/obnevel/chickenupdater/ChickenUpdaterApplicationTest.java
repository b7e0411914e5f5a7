/*
 * Boots the real launcher view against an API port with nothing listening, then waits until the
 * status label shows the retry message.
 */
package com.obnevel.chickenupdater;

import static org.junit.jupiter.api.Assertions.*;

import com.obnevel.chickenupdater.controllers.MainController;

import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ChickenUpdaterApplicationTest {

    @Test
    void launcherViewLoadsLogoAndRetriesWithoutServer(@TempDir Path home) throws Exception {
        // Binding port 0 picks a free port, and closing it at once leaves a port that should
        // refuse connections.
        try (ServerSocket unused = new ServerSocket(0)) {
            System.setProperty("chicken.api.url", "http://localhost:" + unused.getLocalPort() + "/api/v2");
        }
        // A temporary home keeps anything the launcher writes out of the real home folder.
        System.setProperty("user.home", home.toString());
        Platform.startup(() -> { });

        FXMLLoader loader = new FXMLLoader(ChickenUpdaterApplication.class.getResource("main-view.fxml"));
        // FXML must be loaded on the FX thread. FutureTask carries the result, or any load
        // exception, back to this thread, bounded at 10 seconds.
        FutureTask<Object> load = new FutureTask<>(loader::load);
        Platform.runLater(load);
        load.get(10, TimeUnit.SECONDS);
        Map<String, Object> views = loader.getNamespace();

        assertInstanceOf(MainController.class, loader.getController());
        assertNotNull(((ImageView) views.get("logoImageView")).getImage());
        Label statusLabel = (Label) views.get("statusLabel");
        String retry = "Sunucuya bağlanılamadı. 5 saniye sonra tekrar denenecek...";
        // Polls every 100 ms for up to about 10 seconds before the final assertion.
        for (int i = 0; i < 100 && !retry.equals(statusLabel.getText()); i++) {
            Thread.sleep(100);
        }
        assertEquals(retry, statusLabel.getText());
    }
}
