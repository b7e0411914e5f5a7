/*
 * Starts the JavaFX launcher. It loads main-view.fxml from this class's package on the classpath,
 * which also builds its controller, then titles the window and shows that scene.
 */
package com.obnevel.chickenupdater;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

public class ChickenUpdaterApplication extends Application {

    @Override
    public void start(Stage stage) throws Exception {
        FXMLLoader loader = new FXMLLoader(ChickenUpdaterApplication.class.getResource("main-view.fxml"));
        stage.setTitle("Chicken Updater");
        stage.setScene(new Scene(loader.load()));
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
