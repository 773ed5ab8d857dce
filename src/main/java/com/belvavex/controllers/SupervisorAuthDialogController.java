/*
 * Backs a dialog that asks a supervisor to enter credentials so an action needing a given
 * permission can go ahead. The caller sets the permission with init before the user presses
 * authorize; otherwise "sales.cancel" is checked. After the window closes, the caller reads
 * isConfirmed and authorizedBy. A successful verifySupervisor call records the user and closes the
 * dialog, while a failure shows the error and keeps the dialog open for another try.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.models.User;
import com.belvavex.services.AuthService;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class SupervisorAuthDialogController {
    private final AuthService authService = new AuthService();
    /**
     * Stays false unless authorize succeeds, so a dialog closed any other way counts as not
     * confirmed.
     */
    private boolean confirmed;
    private User authorizedBy;
    private String requiredPermission = "sales.cancel";

    @FXML private TextField usernameField;
    @FXML private PasswordField passwordField;
    @FXML private Label messageLabel;

    public void init(String requiredPermission) {
        this.requiredPermission = requiredPermission;
    }

    @FXML
    private void authorize() {
        try {
            authorizedBy = authService.verifySupervisor(usernameField.getText(), passwordField.getText(), requiredPermission);
            confirmed = true;
            close();
        } catch (AppException ex) {
            messageLabel.setText(ex.getMessage());
        }
    }

    @FXML private void cancel() { confirmed = false; close(); }

    private void close() { ((Stage) usernameField.getScene().getWindow()).close(); }
    public boolean isConfirmed() { return confirmed; }
    public User authorizedBy() { return authorizedBy; }
}
