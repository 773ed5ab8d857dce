/*
 * Modal form that opens a cash session. The peso amount, dollar amount and exchange rate are
 * parsed as BigDecimal and passed to CashService.open. On success it records that a session was
 * opened and closes its window; on failure the message label explains why and the dialog stays
 * open.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.services.CashService;

import java.math.BigDecimal;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class OpenCashDialogController {
    private final CashService cashService = new CashService();
    /**
     * Becomes true only after CashService.open returns without throwing; isOpened exposes it to
     * whoever shows the dialog.
     */
    private boolean opened;
    @FXML private TextField pesosField;
    @FXML private TextField dollarsField;
    @FXML private TextField exchangeRateField;
    @FXML private Label messageLabel;

    @FXML
    public void initialize() {
        pesosField.setText("0.00");
        dollarsField.setText("0.00");
        exchangeRateField.setText("1.00");
    }

    @FXML
    private void openCash() {
        try {
            // Text is trimmed before parsing. An empty field or a comma decimal such as "17,50"
            // throws NumberFormatException and shows the example message, and the service's own
            // rejections arrive as AppException.
            cashService.open(
                    new BigDecimal(pesosField.getText().trim()),
                    new BigDecimal(dollarsField.getText().trim()),
                    new BigDecimal(exchangeRateField.getText().trim()));
            opened = true;
            close();
        } catch (NumberFormatException e) {
            messageLabel.setText("Captura importes validos. Ejemplo: 500.00, 0.00 y 17.50.");
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    /**
     * The window is found through pesosField's scene, so this works both as a button handler and
     * after a successful opening.
     */
    @FXML
    private void close() {
        ((Stage) pesosField.getScene().getWindow()).close();
    }

    public boolean isOpened() {
        return opened;
    }
}
