package com.belvavex;

import com.belvavex.config.AppConfig;
import com.belvavex.utils.FxmlLoader;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

/**
 * The vendor's license manager, started with --license-manager. It works on files only, so it
 * needs no data folder or database.
 */
public class LicenseManagerApp extends Application {
    /**
     * Opens the license manager window at 1100 by 700; the minimums set below let it shrink only
     * down to 900 by 600.
     */
    @Override
    public void start(Stage stage) {
        stage.setTitle(AppConfig.APP_NAME + " - Gestor de licencias");
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/app-icon.png")));
        Scene scene = new Scene(FxmlLoader.load("/fxml/license-manager.fxml"), 1100, 700);
        // The stylesheet is loaded from the classpath, and toExternalForm gives the URL string
        // that JavaFX expects.
        scene.getStylesheets().add(LicenseManagerApp.class.getResource("/css/app.css").toExternalForm());
        stage.setScene(scene);
        stage.setMinWidth(900);
        stage.setMinHeight(600);
        stage.centerOnScreen();
        stage.show();
    }
}
