/*
 * Runs the login screen. A background Task calls AuthService.login with the typed credentials, and
 * setLoading disables the form and shows the spinner until the task finishes. On success the main
 * screen opens, and a required password change is shown first when the result asks for it. On
 * failure the message label shows either the validation message or a generic text after logging
 * the error. Two password fields share one text property, so togglePassword can swap masked and
 * plain display without losing what was typed.
 */
package com.belvavex.controllers;

import com.belvavex.BelvaVexApplication;
import com.belvavex.dto.LoginResult;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.services.AuthService;
import com.belvavex.utils.DialogUtils;
import com.belvavex.utils.ExceptionHandler;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextField;

public class LoginController {
    private final AuthService authService = new AuthService();
    @FXML private Label titleLabel;
    @FXML private TextField usernameField;
    @FXML private PasswordField passwordField;
    @FXML private TextField visiblePasswordField;
    @FXML private Label messageLabel;
    @FXML private ProgressIndicator loadingIndicator;
    @FXML private Button loginButton;
    @FXML private Button togglePasswordButton;

    @FXML
    public void initialize() {
        titleLabel.setText("Universal Sale");
        // Because the binding is bidirectional, typing in either field updates both, so login can
        // always read passwordField even while the plain field is the one on screen.
        visiblePasswordField.textProperty().bindBidirectional(passwordField.textProperty());
        // Tying managed to visible means a hidden field takes no layout space, so swapping the two
        // fields leaves no gap.
        visiblePasswordField.managedProperty().bind(visiblePasswordField.visibleProperty());
        passwordField.managedProperty().bind(passwordField.visibleProperty());
        visiblePasswordField.setVisible(false);
        loadingIndicator.setVisible(false);
    }

    @FXML
    private void login() {
        setLoading(true);
        messageLabel.setText("");
        Task<LoginResult> task = new Task<>() {
            @Override protected LoginResult call() {
                return authService.login(usernameField.getText(), passwordField.getText());
            }
        };
        // Task runs its succeeded and failed handlers on the JavaFX Application Thread, so they
        // can touch controls directly; both must call setLoading(false) or the form stays
        // disabled.
        task.setOnSucceeded(event -> {
            setLoading(false);
            LoginResult result = task.getValue();
            // When a password change is required, the info dialog and then the password change
            // modal are shown before the main screen opens.
            if (result.mustChangePassword()) {
                DialogUtils.info("Cambio requerido", "Debes cambiar la contrasena inicial antes de continuar.");
                ChangePasswordController.showModal();
            }
            BelvaVexApplication.showMain();
        });
        task.setOnFailed(event -> {
            setLoading(false);
            Throwable error = task.getException();
            // A ValidationException message is shown to the user as it is; any other failure is
            // logged, and only a generic message is displayed.
            if (error instanceof ValidationException) {
                messageLabel.setText(error.getMessage());
            } else {
                ExceptionHandler.log(error);
                messageLabel.setText("Ocurrio un error inesperado. Revisa el archivo de logs.");
            }
            // Clearing passwordField also clears visiblePasswordField through the binding.
            passwordField.clear();
            // Disabling the focused control moved the focus to the next button; Enter must retry.
            (passwordField.isVisible() ? passwordField : visiblePasswordField).requestFocus();
        });
        Thread thread = new Thread(task, "login-task");
        // A daemon thread does not keep the JVM alive if the window is closed while a login is
        // still running.
        thread.setDaemon(true);
        thread.start();
    }

    @FXML
    private void togglePassword() {
        // The new state is the opposite of the plain field's current visibility: if plain text is
        // hidden, show becomes true, the plain field appears and the button reads "Ocultar".
        boolean show = !visiblePasswordField.isVisible();
        visiblePasswordField.setVisible(show);
        passwordField.setVisible(!show);
        togglePasswordButton.setText(show ? "Ocultar" : "Mostrar");
    }

    @FXML private void exit() { System.exit(0); }

    /**
     * Both password fields are disabled whichever one is visible, so neither can be edited while a
     * login is running.
     */
    private void setLoading(boolean loading) {
        loadingIndicator.setVisible(loading);
        loginButton.setDisable(loading);
        usernameField.setDisable(loading);
        passwordField.setDisable(loading);
        visiblePasswordField.setDisable(loading);
    }
}
