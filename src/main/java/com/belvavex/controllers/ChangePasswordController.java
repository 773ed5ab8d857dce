/*
 * Shows a password-change form in an application-modal window that the title bar cannot close, and
 * closes it only after the auth service accepts the change.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.ValidationException;
import com.belvavex.services.AuthService;
import com.belvavex.utils.DialogUtils;
import com.belvavex.utils.FxmlLoader;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class ChangePasswordController {

    private final AuthService authService = new AuthService();
    /**
     * Static because showModal creates the stage while save runs on the controller instance the
     * FXML loader builds. It holds the most recently opened window.
     */
    private static Stage modalStage;

    @FXML private PasswordField currentPasswordField;
    @FXML private PasswordField newPasswordField;
    @FXML private PasswordField confirmationField;
    @FXML private Label messageLabel;

    public static void showModal() {
        Parent root = FxmlLoader.load("/fxml/change-password.fxml");
        modalStage = new Stage();
        modalStage.setTitle("Cambiar contrasena - Universal Sale");
        modalStage.initModality(Modality.APPLICATION_MODAL);
        Scene scene = new Scene(root);
        scene.getStylesheets().add(ChangePasswordController.class.getResource("/css/app.css").toExternalForm());
        modalStage.setScene(scene);
        modalStage.sizeToScene();
        modalStage.setResizable(false);
        // Consuming the close request makes the window's close button do nothing.
        modalStage.setOnCloseRequest(e -> e.consume());
        modalStage.showAndWait();
    }

    @FXML
    private void save() {
        try {
            // Only a ValidationException is caught and shown, and the window stays open for
            // another attempt.
            authService.changeOwnPassword(currentPasswordField.getText(), newPasswordField.getText(), confirmationField.getText());
            DialogUtils.info("Contrasena actualizada", "La contrasena fue actualizada correctamente.");
            modalStage.close();
        } catch (ValidationException e) {
            messageLabel.setText(e.getMessage());
        }
    }
}
