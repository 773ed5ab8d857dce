/*
 * Opens and closes the cash register session and shows its amounts and movements. refresh asks
 * CashService for the current open session. showOpen fills the labels, counted-amount fields and
 * movements table from that session. Without an open session, the labels fall back to placeholders
 * and the table is cleared. Opening parses the MXN and USD starting amounts and the exchange rate,
 * while closing parses the counted MXN and USD cash. After closing, refresh runs again and
 * normally shows the no-session state.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.models.CashMovement;
import com.belvavex.models.CashSession;
import com.belvavex.services.CashService;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class CashController {
    private final CashService service = new CashService();
    @FXML private Label statusLabel;
    @FXML private Label folioLabel;
    @FXML private Label openedAtLabel;
    @FXML private Label initialLabel;
    @FXML private Label initialUsdLabel;
    @FXML private Label expectedLabel;
    @FXML private Label expectedUsdLabel;
    @FXML private Label exchangeRateLabel;
    @FXML private Label totalExpectedLabel;
    @FXML private Label messageLabel;
    @FXML private TextField initialAmountField;
    @FXML private TextField initialUsdAmountField;
    @FXML private TextField exchangeRateField;
    @FXML private TextField countedAmountField;
    @FXML private TextField countedUsdAmountField;
    @FXML private TableView<CashMovement> movementsTable;
    @FXML private TableColumn<CashMovement, LocalDateTime> dateColumn;
    @FXML private TableColumn<CashMovement, String> typeColumn;
    @FXML private TableColumn<CashMovement, String> referenceColumn;
    @FXML private TableColumn<CashMovement, String> reasonColumn;
    @FXML private TableColumn<CashMovement, BigDecimal> amountColumn;

    @FXML
    public void initialize() {
        dateColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().createdAt()));
        typeColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().type()));
        amountColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().amount()));
        referenceColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().reference()));
        reasonColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().reason()));
        // These are starting values so the amount fields are never empty on first open. A blank
        // field would make new BigDecimal throw a NumberFormatException.
        initialAmountField.setText("0.00");
        initialUsdAmountField.setText("0.00");
        exchangeRateField.setText("1.00");
        countedAmountField.setText("0.00");
        countedUsdAmountField.setText("0.00");
        refresh();
    }

    @FXML
    private void refresh() {
        // This branch resets every label to a placeholder, so nothing from an earlier session
        // lingers after a close.
        service.currentOpenSession().ifPresentOrElse(this::showOpen, () -> {
            statusLabel.setText("Sin caja abierta");
            folioLabel.setText("-");
            openedAtLabel.setText("-");
            initialLabel.setText("$0.00");
            initialUsdLabel.setText("$0.00 USD");
            expectedLabel.setText("$0.00");
            expectedUsdLabel.setText("$0.00 USD");
            exchangeRateLabel.setText("-");
            totalExpectedLabel.setText("-");
            movementsTable.getItems().clear();
        });
    }

    @FXML
    private void openCash() {
        try {
            // The argument order is initial MXN, initial USD, then exchange rate. Surrounding
            // spaces are trimmed first. Text such as 1,500 or abc throws a NumberFormatException
            // and shows the numeric-input message. The session returned by open is displayed
            // directly, without a refresh.
            showOpen(service.open(
                    new BigDecimal(initialAmountField.getText().trim()),
                    new BigDecimal(initialUsdAmountField.getText().trim()),
                    new BigDecimal(exchangeRateField.getText().trim())
            ));
            messageLabel.setText("Caja abierta correctamente.");
        } catch (NumberFormatException e) {
            messageLabel.setText("El fondo inicial y el tipo de cambio deben ser numericos.");
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    @FXML
    private void closeCash() {
        try {
            // The counted amounts are parsed in the same MXN-then-USD order. A parse failure stops
            // before close is called, so the session stays open.
            service.close(
                    new BigDecimal(countedAmountField.getText().trim()),
                    new BigDecimal(countedUsdAmountField.getText().trim())
            );
            messageLabel.setText("Caja cerrada correctamente.");
            refresh();
        } catch (NumberFormatException e) {
            messageLabel.setText("El efectivo contado debe ser numerico.");
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    private void showOpen(CashSession session) {
        statusLabel.setText(session.status());
        folioLabel.setText(session.folio());
        openedAtLabel.setText(session.openedAt().toString());
        initialLabel.setText("$" + session.initialAmount());
        initialUsdLabel.setText("$" + session.initialUsdAmount() + " USD");
        expectedLabel.setText("$" + session.expectedAmount());
        expectedUsdLabel.setText("$" + session.expectedUsdAmount() + " USD");
        // Si no hay total equivalente en MXN se muestra N/D.
        BigDecimal total = session.expectedTotalMxn();
        // A rate that is null, zero or negative is shown as No capturado. Only a positive rate is
        // printed, for example $17.25.
        exchangeRateLabel.setText(session.exchangeRate() != null && session.exchangeRate().signum() > 0
                ? "$" + session.exchangeRate() : "No capturado");
        totalExpectedLabel.setText(total == null ? "N/D" : "$" + total);
        // The counted fields are prefilled with the expected amounts, so closing without edits
        // declares counted cash equal to expected. toPlainString keeps the text in a form the
        // close parser accepts.
        countedAmountField.setText(session.expectedAmount().toPlainString());
        countedUsdAmountField.setText(session.expectedUsdAmount().toPlainString());
        // Movements are fetched from the service without passing this session, and they replace
        // the table contents each time a session is shown.
        movementsTable.setItems(FXCollections.observableArrayList(service.movements()));
    }
}
