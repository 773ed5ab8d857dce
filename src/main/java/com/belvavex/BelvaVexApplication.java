/*
 * Acts as the JavaFX entry class for the point-of-sale app. init runs before start and sets up the
 * exception handler, the folders and the database. start then chooses the activation screen or the
 * login screen from the license status. Controllers call the static show methods to swap the scene
 * on the single stored stage. Those show methods work only after start has stored the stage.
 */
package com.belvavex;

import com.belvavex.config.AppConfig;
import com.belvavex.database.DatabaseInitializer;
import com.belvavex.models.LicenseInfo;
import com.belvavex.services.LicenseService;
import com.belvavex.utils.ExceptionHandler;
import com.belvavex.utils.FxmlLoader;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class BelvaVexApplication extends Application {
    /**
     * Assigned once in start. The static show methods read it, so calling them before start fails
     * on a null stage.
     */
    private static Stage primaryStage;

    @Override
    public void init() {
        ExceptionHandler.configure();
        AppConfig.ensureApplicationDirectories();
        // This comes after ensureApplicationDirectories because the database file path lies inside
        // the data directory created there.
        DatabaseInitializer.initialize();
    }

    @Override
    public void start(Stage stage) {
        primaryStage = stage;
        stage.setTitle(AppConfig.APP_NAME);
        stage.getIcons().add(new Image(getClass().getResourceAsStream("/images/app-icon.png")));
        LicenseInfo license = new LicenseService().status();
        // An unusable license (for example, none yet) sends the user to activation.
        // ActivationController then moves to login once activation or a trial succeeds.
        if (license.usable()) {
            showLogin();
        } else {
            showActivation();
        }
        stage.show();
    }

    public static void showActivation() {
        // Each screen builds a fresh Scene with its own initial size and minimum window size, and
        // re-adds the shared app.css stylesheet.
        Scene scene = new Scene(FxmlLoader.load("/fxml/activation.fxml"), 720, 460);
        scene.getStylesheets().add(BelvaVexApplication.class.getResource("/css/app.css").toExternalForm());
        primaryStage.setScene(scene);
        primaryStage.setMinWidth(680);
        primaryStage.setMinHeight(420);
        primaryStage.centerOnScreen();
    }

    public static void showLogin() {
        Scene scene = new Scene(FxmlLoader.load("/fxml/login.fxml"), 980, 640);
        scene.getStylesheets().add(BelvaVexApplication.class.getResource("/css/app.css").toExternalForm());
        primaryStage.setScene(scene);
        primaryStage.setMinWidth(900);
        primaryStage.setMinHeight(600);
        primaryStage.centerOnScreen();
    }

    public static void showMain() {
        Scene scene = new Scene(FxmlLoader.load("/fxml/main.fxml"), 1280, 760);
        scene.getStylesheets().add(BelvaVexApplication.class.getResource("/css/app.css").toExternalForm());
        primaryStage.setScene(scene);
        primaryStage.setMinWidth(1100);
        primaryStage.setMinHeight(680);
        primaryStage.centerOnScreen();
    }
}
