/*
 * Backs the activation screen shown when no usable license exists. It displays the install ID from
 * LicenseService, which the user can copy to the clipboard. The user can then load a license file,
 * start a trial or exit. A successful activation or trial switches the stage to the login screen,
 * while an AppException leaves the user here and shows its message.
 */
package com.belvavex.controllers;

import com.belvavex.BelvaVexApplication;
import com.belvavex.exceptions.AppException;
import com.belvavex.services.LicenseService;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

public class ActivationController {
    private final LicenseService licenseService = new LicenseService();

    @FXML private Label installIdLabel;
    @FXML private Label messageLabel;

    @FXML
    public void initialize() {
        // The label text is also the source for copyInstallId, so the clipboard receives exactly
        // what is shown.
        installIdLabel.setText(licenseService.installId());
    }

    @FXML
    private void copyInstallId() {
        ClipboardContent content = new ClipboardContent();
        content.putString(installIdLabel.getText());
        Clipboard.getSystemClipboard().setContent(content);
        messageLabel.setText("ID copiado. Envialo a tu proveedor para solicitar tu licencia.");
    }

    @FXML
    private void loadLicenseFile() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Selecciona tu archivo de licencia (.lic)");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Archivo de licencia", "*.lic", "*.txt"));
        File file = chooser.showOpenDialog(installIdLabel.getScene().getWindow());
        // showOpenDialog returns null when the user cancels, in which case nothing changes.
        if (file == null) {
            return;
        }
        try {
            licenseService.activate(file.toPath());
            // This is reached only if activate did not throw, so a rejected file keeps the
            // activation screen visible.
            BelvaVexApplication.showLogin();
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    @FXML
    private void startTrial() {
        try {
            // This follows the same pattern as loading a file: login opens only when startTrial
            // completes without an AppException.
            licenseService.startTrial();
            BelvaVexApplication.showLogin();
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    @FXML
    private void exitApp() {
        ((Stage) installIdLabel.getScene().getWindow()).close();
    }
}
