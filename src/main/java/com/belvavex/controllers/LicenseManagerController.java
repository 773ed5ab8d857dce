/*
 * Issues license certificates from a private key held as Base64 text. The key is loaded at startup
 * from a fixed file under the working directory, or later from a file the user picks. generate
 * combines the key with the install ID, customer name and expiry and has the service build a
 * certificate. Each certificate is shown in the text area and recorded in the service's ledger,
 * and the ledger table is then reloaded; copy and save export the shown text. privateKeyB64 is the
 * shared state, and generate refuses to run until a key has been accepted.
 */
package com.belvavex.controllers;

import com.belvavex.services.LicenseService;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.Base64;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;

public class LicenseManagerController {
    private final LicenseService licenseService = new LicenseService();
    /**
     * Null until a file's content decodes as Base64; after that it keeps the last accepted key.
     */
    private String privateKeyB64;

    @FXML private Label keyStatusLabel;

    @FXML private TextField installIdField;
    @FXML private TextField customerNameField;
    @FXML private DatePicker expiryPicker;
    @FXML private CheckBox neverExpiresCheck;
    @FXML private Label messageLabel;
    @FXML private TextArea certificateArea;

    @FXML private TableView<LicenseService.IssuedLicense> ledgerTable;
    @FXML private TableColumn<LicenseService.IssuedLicense, String> issuedAtColumn;
    @FXML private TableColumn<LicenseService.IssuedLicense, String> installIdColumn;
    @FXML private TableColumn<LicenseService.IssuedLicense, String> customerColumn;
    @FXML private TableColumn<LicenseService.IssuedLicense, String> expiresColumn;
    @FXML private TableColumn<LicenseService.IssuedLicense, String> statusColumn;

    @FXML public void initialize() {
        expiryPicker.setValue(LocalDate.now().plusMonths(1));
        issuedAtColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().issuedAt()));
        installIdColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().installId()));
        customerColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().customerName()));
        expiresColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().expiresOn()));
        statusColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        // Cells are reused across rows, so the three style classes are removed before each update;
        // otherwise a cell that showed VENCIDA could keep its error style on an ACTIVA row. ACTIVA
        // and PERMANENTE get the info badge, VENCIDA gets the error style, and any other status
        // gets the warning badge.
        statusColumn.setCellFactory(col -> new TableCell<>() {
            @Override protected void updateItem(String status, boolean empty) {
                super.updateItem(status, empty);
                getStyleClass().removeAll("badge-info", "badge-warning", "error-text");
                if (empty || status == null) { setText(null); return; }
                setText(status);
                switch (status) {
                    case "ACTIVA", "PERMANENTE" -> getStyleClass().add("badge-info");
                    case "VENCIDA" -> getStyleClass().add("error-text");
                    default -> getStyleClass().add("badge-warning");
                }
            }
        });
        tryAutoLoadKey();
        refreshLedger();
    }

    private void tryAutoLoadKey() {
        // The path is relative, so it resolves against the process working directory. When the
        // file is absent nothing happens, and the user must load a key by hand.
        Path defaultPath = Path.of("licensing", "CLAVE_PRIVADA_LICENCIAS.txt");
        if (Files.exists(defaultPath)) {
            loadKeyFrom(defaultPath);
        }
    }

    @FXML private void loadPrivateKey() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Selecciona el archivo de clave privada");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Clave privada", "*.txt"));
        File file = chooser.showOpenDialog(keyStatusLabel.getScene().getWindow());
        if (file != null) {
            loadKeyFrom(file.toPath());
        }
    }

    /**
     * On a read error or invalid Base64 only a message is shown, and any key loaded earlier stays
     * in use.
     */
    private void loadKeyFrom(Path path) {
        try {
            String content = Files.readString(path).trim();
            Base64.getDecoder().decode(content); // valida el formato antes de aceptarla
            privateKeyB64 = content;
            keyStatusLabel.setText("Clave privada cargada");
            // setAll replaces every style class on the label rather than adding one.
            keyStatusLabel.getStyleClass().setAll("badge-info");
        } catch (IOException | IllegalArgumentException e) {
            messageLabel.setText("No se pudo leer una clave privada valida de ese archivo.");
        }
    }

    /**
     * Only disables the picker; generate checks the box first, so a date left in the picker is
     * ignored while the box is ticked.
     */
    @FXML private void toggleExpiry() { expiryPicker.setDisable(neverExpiresCheck.isSelected()); }
    /**
     * plusMonths clamps to the last valid day, so the 31st followed by a 30-day month gives the
     * 30th.
     */
    @FXML private void setOneMonth() { expiryPicker.setValue(LocalDate.now().plusMonths(1)); }
    @FXML private void setThreeMonths() { expiryPicker.setValue(LocalDate.now().plusMonths(3)); }
    @FXML private void setOneYear() { expiryPicker.setValue(LocalDate.now().plusYears(1)); }

    @FXML private void generate() {
        messageLabel.setText("");
        if (privateKeyB64 == null) {
            messageLabel.setText("Carga la clave privada antes de generar una licencia.");
            return;
        }
        // Null text counts as empty, and surrounding spaces are trimmed before both the check and
        // the certificate.
        String installId = installIdField.getText() == null ? "" : installIdField.getText().trim();
        String customerName = customerNameField.getText() == null ? "" : customerNameField.getText().trim();
        if (installId.isEmpty() || customerName.isEmpty()) {
            messageLabel.setText("Captura el Install ID y el nombre del cliente.");
            return;
        }
        String expires;
        if (neverExpiresCheck.isSelected()) {
            // The literal NUNCA is sent when the never-expires box is ticked; otherwise the date
            // goes as LocalDate.toString in yyyy-MM-dd form.
            expires = "NUNCA";
        } else if (expiryPicker.getValue() == null) {
            messageLabel.setText("Selecciona una fecha de vencimiento o marca 'No expira'.");
            return;
        } else {
            expires = expiryPicker.getValue().toString();
        }
        try {
            String certificate = licenseService.generateCertificate("FULL", installId, customerName, expires, privateKeyB64);
            // The certificate is shown before it is recorded, so if recording fails the text stays
            // visible, the ledger is not refreshed and the error appears below.
            certificateArea.setText(certificate);
            licenseService.recordIssuedLicense(installId, customerName, expires);
            refreshLedger();
        } catch (Exception e) {
            messageLabel.setText("No se pudo generar la licencia: " + e.getMessage());
        }
    }

    @FXML private void copyCertificate() {
        // Copy and save do nothing when there is no certificate text.
        if (certificateArea.getText() == null || certificateArea.getText().isBlank()) return;
        ClipboardContent content = new ClipboardContent();
        content.putString(certificateArea.getText());
        Clipboard.getSystemClipboard().setContent(content);
        messageLabel.setText("Copiado al portapapeles.");
    }

    @FXML private void saveCertificate() {
        if (certificateArea.getText() == null || certificateArea.getText().isBlank()) return;
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Guardar archivo de licencia");
        // The file name defaults to the trimmed install ID, so an ID of AB12 suggests AB12.lic,
        // and it falls back to licencia.lic when the field is blank.
        String suggested = installIdField.getText() == null || installIdField.getText().isBlank()
                ? "licencia" : installIdField.getText().trim();
        chooser.setInitialFileName(suggested + ".lic");
        File file = chooser.showSaveDialog(certificateArea.getScene().getWindow());
        if (file != null) {
            try {
                // Writes as UTF-8, creating the file or replacing the content of an existing one.
                Files.writeString(file.toPath(), certificateArea.getText());
                messageLabel.setText("Guardado en " + file.getName());
            } catch (IOException e) {
                messageLabel.setText("No se pudo guardar el archivo.");
            }
        }
    }

    @FXML private void refreshLedger() {
        ledgerTable.setItems(FXCollections.observableArrayList(licenseService.listIssuedLicenses()));
    }
}
