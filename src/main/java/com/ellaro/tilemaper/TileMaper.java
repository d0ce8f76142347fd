/*
 * Starts the JavaFX app. It loads the window layout from an FXML resource, attaches a new
 * Controller to it, applies the stylesheet and sets the title and icon before showing the stage.
 * Load failures are printed and sent to the shared error logger.
 */
package com.ellaro.tilemaper;

import java.io.IOException;
import java.util.logging.Level;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class TileMaper extends Application {
    private TileMaperLogger tilemaperLogger;

    public TileMaper() {
        // The logger singleton is fetched on construction, so its log file is opened before start
        // runs.
        this.tilemaperLogger = TileMaperLogger.getInstance();
    }

    @Override
    public void start(Stage stage) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("resources/TileMaper.fxml"));
                       // The controller is set in code before load, so its @FXML fields are
                       // injected and initialize runs during load.
                       loader.setController(new Controller());
            loader.load();

            Scene scene = new Scene(loader.getRoot());
                  scene.getStylesheets().add("/com/ellaro/tilemaper/resources/stylesheet.css");

            stage.setTitle("TileMaper");
            stage.setScene(scene);

        } catch (IOException e) {
            String message = "\nTileMaper Failed to launch...\n";

            System.out.println(message + e);
            this.tilemaperLogger.insertToLog(Level.SEVERE, message, e);
        }
        // These steps run even when loading failed, so the stage is still shown then, without the
        // scene.
        stage.getIcons().add(new Image(TileMaper.class.getResourceAsStream("resources/TileMaper.png")));
        stage.setResizable(true);
        stage.show();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
