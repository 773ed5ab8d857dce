/*
 * Builds real windows in two cases. The first shows the login view in a new Stage and fires the
 * login button with both fields empty. It waits for the message label to fill, then checks the
 * text and that focus moved to the password field. The second opens the password-change dialog,
 * finds its window by title, and submits a new password made only of lowercase letters. It then
 * reads the Text node the message label actually renders. Each case closes the window it opened.
 */
package com.belvavex.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.belvavex.TestSupport;
import com.belvavex.config.AppConfig;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;

/**
 * Drives the real login and password-change views with their controllers (needs a display: Xvfb).
 */
class LoginScreensTest {
    @Test
    void failedLoginGivesTheFocusBackToThePassword() throws Exception {
        TestSupport.freshHome();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/login.fxml"));
        // The loader is created outside the block so its namespace can still be read afterwards.
        // The stage is shown so the scene has a real focus owner to check.
        Scene scene = TestSupport.onFx(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(loader.load()));
            stage.show();
            // A click on the button, with both fields empty.
            Button login = (Button) loader.getNamespace().get("loginButton");
            // Focus is put on the button first, so the later check proves the controller moved
            // focus to the password field rather than leaving it where it was.
            login.requestFocus();
            login.fire();
            return stage.getScene();
        });
        Label message = (Label) loader.getNamespace().get("messageLabel");
        // Polls up to 100 times at 50 ms, about 5 seconds, reading the text on each round. It
        // stops as soon as the label is no longer empty.
        for (int i = 0; i < 100 && TestSupport.onFx(message::getText).isEmpty(); i++) {
            Thread.sleep(50);
        }

        // Both required-field messages appear together, one per line, so the controller reports
        // every empty field at once.
        assertEquals("El usuario es obligatorio.\nLa contrasena es obligatoria.", TestSupport.onFx(message::getText));
        assertSame(loader.getNamespace().get("passwordField"), TestSupport.onFx(scene::getFocusOwner));
        TestSupport.onFx(() -> { scene.getWindow().hide(); return null; });
    }

    @Test
    void weakPasswordMessageIsShownWhole() throws Exception {
        TestSupport.freshHomeAsAdmin();
        TestSupport.onFx(() -> {
            // Queued with runLater, so the dialog opens after this block returns; the next block
            // then finds it among the open windows.
            Platform.runLater(ChangePasswordController::showModal);
            return null;
        });
        Text shown = TestSupport.onFx(() -> {
            // The dialog is matched by its exact title among all open windows, and orElseThrow
            // fails the test if it is not there.
            Stage dialog = (Stage) Window.getWindows().stream()
                    .filter(w -> w instanceof Stage s && "Cambiar contrasena - Universal Sale".equals(s.getTitle())).findFirst().orElseThrow();
            // The current password is the initial admin one. The new one, abcdefgh, has only
            // lowercase letters, so it breaks the uppercase, digit and symbol rules asserted
            // below.
            Parent root = dialog.getScene().getRoot();
            ((PasswordField) root.lookup("#currentPasswordField")).setText(AppConfig.INITIAL_ADMIN_PASSWORD);
            ((PasswordField) root.lookup("#newPasswordField")).setText("abcdefgh");
            ((PasswordField) root.lookup("#confirmationField")).setText("abcdefgh");
            ((Button) root.lookup(".button")).fire();
            // CSS and layout are applied so the label's skin builds its Text child sized to the
            // room it really has.
            root.applyCss();
            root.layout();
            // This is the Text node that is drawn, not the label's text property, so the
            // comparison below sees what the screen shows.
            Text text = (Text) root.lookup("#messageLabel").lookup(".text");
            dialog.close();
            return text;
        });

        // A label that lacks room shows its text cut, ending in an ellipsis.
        assertEquals("La nueva contrasena debe incluir una mayuscula.\nLa nueva contrasena debe incluir un numero.\n"
                + "La nueva contrasena debe incluir un simbolo.", TestSupport.onFx(shown::getText));
    }
}
