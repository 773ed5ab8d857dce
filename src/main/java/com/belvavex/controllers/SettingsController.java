/*
 * Edits the business settings. initialize fills the form from SettingsService.get and offers every
 * printer the Java print service lookup finds, plus the tax regimes from SatCatalogs. The chosen
 * backup folder is kept in the backupPath field rather than read from the label. save parses the
 * discount and ticket width, then rebuilds a BusinessSettings record from all the fields.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.models.BusinessSettings;
import com.belvavex.services.SettingsService;
import com.belvavex.services.TicketService;
import com.belvavex.utils.SatCatalogs;

import java.io.File;
import java.math.BigDecimal;
import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.DirectoryChooser;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class SettingsController {
    private final SettingsService service = new SettingsService();
    private final TicketService ticketService = new TicketService();

    @FXML private TextField commercialNameField;
    @FXML private TextField rfcField;
    @FXML private TextField addressField;
    @FXML private TextField phoneField;
    @FXML private TextField emailField;
    @FXML private TextField maxDiscountField;
    @FXML private TextField ticketWidthField;
    @FXML private TextField fiscalZipCodeField;
    @FXML private TextArea ticketMessageField;
    @FXML private TextArea returnPolicyField;
    @FXML private ComboBox<String> printerCombo;
    @FXML private ComboBox<SatCatalogs.Option> taxRegimeCombo;
    @FXML private Label backupPathLabel;
    @FXML private Label messageLabel;
    /**
     * Kept apart from the label, which may show placeholder text; null or blank means no folder
     * has been chosen.
     */
    private String backupPath;

    /* carga los datos del negocio, impresoras instaladas y ruta de respaldo actual.*/
    @FXML
    public void initialize() {
        // A null flavor and null attributes ask for all installed print services; only their names
        // are offered, so the saved printer is a name string.
        PrintService[] printServices = PrintServiceLookup.lookupPrintServices(null, null);
        printerCombo.setItems(FXCollections.observableArrayList(
            Arrays.stream(printServices).map(PrintService::getName).toList()));
        taxRegimeCombo.setItems(FXCollections.observableArrayList(SatCatalogs.TAX_REGIMES));

        BusinessSettings s = service.get();
        commercialNameField.setText(s.commercialName());
        rfcField.setText(s.rfc());
        addressField.setText(s.address());
        phoneField.setText(s.phone());
        emailField.setText(s.email());
        ticketMessageField.setText(s.ticketMessage());
        returnPolicyField.setText(s.returnPolicy());
        // A stored null discount shows as 0 and a width of zero or less shows as 80, so saving
        // without edits writes these values back.
        maxDiscountField.setText(s.maxDiscountPercentWithoutAuth() == null ? "0" : s.maxDiscountPercentWithoutAuth().toPlainString());
        ticketWidthField.setText(String.valueOf(s.ticketWidthMm() <= 0 ? 80 : s.ticketWidthMm()));
        fiscalZipCodeField.setText(s.fiscalZipCode());
        if (s.defaultPrinter() != null) {
            printerCombo.getSelectionModel().select(s.defaultPrinter());
        }
        if (s.taxRegime() != null) {
            // Options are matched by code; if the stored code isn't in the catalog nothing is
            // selected, and a later save writes a null regime.
            taxRegimeCombo.getItems().stream().filter(o -> o.code().equals(s.taxRegime())).findFirst()
                .ifPresent(o -> taxRegimeCombo.getSelectionModel().select(o));
        }
        backupPath = s.backupPath();
        backupPathLabel.setText(backupPath == null || backupPath.isBlank() ? "Carpeta local por defecto" : backupPath);
    }

    /* selector de carpeta para el destino local de los respaldos.*/
    @FXML
    private void chooseBackupFolder() {
        DirectoryChooser chooser = new DirectoryChooser();
        chooser.setTitle("Selecciona la carpeta donde se guardaran los respaldos");
        File selected = chooser.showDialog(backupPathLabel.getScene().getWindow());
        // Cancelling the chooser returns null and keeps the previous path.
        if (selected != null) {
            backupPath = selected.getAbsolutePath();
            backupPathLabel.setText(backupPath);
        }
    }

    /* imprime una pagina de prueba.*/
    @FXML
    private void testPrinter() {
        // The printer currently chosen in the combo is not passed to this call.
        boolean printed = ticketService.printTestPage();
        messageLabel.setText(printed
            ? "Pagina de prueba enviada a la impresora."
            : "No se pudo imprimir. Revisa la impresora seleccionada.");
    }

    /*Guarda la configuracion del negocio.*/
    @FXML
    private void save() {
        try {
            // Both numbers are parsed before saving; empty or non-numeric text throws
            // NumberFormatException, caught below, and nothing is saved. No range check is made
            // here.
            BigDecimal maxDiscount = new BigDecimal(maxDiscountField.getText().trim());
            int ticketWidth = Integer.parseInt(ticketWidthField.getText().trim());
            // An unselected regime, like an unselected printer, is stored as null.
            String taxRegime = taxRegimeCombo.getValue() == null ? null : taxRegimeCombo.getValue().code();
            service.save(new BusinessSettings(
                commercialNameField.getText(), rfcField.getText(), addressField.getText(),
                phoneField.getText(), emailField.getText(), ticketMessageField.getText(),
                returnPolicyField.getText(), maxDiscount, printerCombo.getValue(),
                ticketWidth, backupPath, taxRegime, fiscalZipCodeField.getText()));
            messageLabel.setText("Configuracion guardada.");
        } catch (NumberFormatException e) {
            messageLabel.setText("Revisa el porcentaje de descuento y el ancho de ticket, deben ser numericos.");
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }
}
