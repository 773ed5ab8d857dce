/*
 * A JavaFX dialog controller that collects how a sale's total is paid, split across cash, card,
 * voucher, transfer and customer credit. FXML loading calls initialize to set up the method
 * choices and table columns; init must then supply the amount due. Adding or removing a split
 * edits the shared payments list, which the table displays, and then refreshes the remaining and
 * change labels. Confirm checks the splits against the total before closing. The caller then reads
 * isConfirmed and payments.
 */
package com.belvavex.controllers;

import com.belvavex.dto.PaymentSplit;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Predicate;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

public class PaymentDialogController {
    /**
     * Same list instance is shown by the table and returned by payments(), so the caller sees
     * exactly what the dialog ended with.
     */
    private final ObservableList<PaymentSplit> payments = FXCollections.observableArrayList();
    private BigDecimal totalDue = BigDecimal.ZERO;
    /**
     * Stays false unless confirm passes every check; cancel and closing through any other route
     * leave it false.
     */
    private boolean confirmed;
    @FXML private Label totalDueLabel;
    @FXML private Label remainingLabel;
    @FXML private Label changeLabel;
    @FXML private Label messageLabel;
    @FXML private ComboBox<MethodOption> methodCombo;
    @FXML private TextField amountField;
    @FXML private TextField referenceField;
    @FXML private TableView<PaymentSplit> paymentsTable;
    @FXML private TableColumn<PaymentSplit, String> methodColumn;
    @FXML private TableColumn<PaymentSplit, BigDecimal> amountColumn;
    @FXML private TableColumn<PaymentSplit, String> referenceColumn;

    @FXML
    public void initialize() {
        // The code of each option is what gets stored in PaymentSplit; the second value is only
        // the text shown in the combo.
        methodCombo.setItems(FXCollections.observableArrayList(
                new MethodOption("EFECTIVO", "Efectivo"),
                new MethodOption("TARJETA", "Tarjeta"),
                new MethodOption("VALE", "Vale"),
                new MethodOption("TRANSFERENCIA", "Transferencia"),
                new MethodOption("CREDITO_CLIENTE", "Credito cliente")
        ));
        methodCombo.getSelectionModel().selectFirst();
        // Converts the stored code back to display text; codes outside the five known ones show as
        // the raw code.
        methodColumn.setCellValueFactory(c -> new SimpleStringProperty(label(c.getValue().method())));
        amountColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().amount()));
        referenceColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().reference()));
        paymentsTable.setItems(payments);
    }

    /**
     * Touches injected labels, so it must run after the FXML is loaded. A null total throws at
     * toPlainString.
     */
    public void init(BigDecimal totalDue) {
        this.totalDue = totalDue;
        totalDueLabel.setText("$" + totalDue);
        // Prefilling the full amount lets a single payment covering the sale be added in one
        // click.
        amountField.setText(totalDue.toPlainString());
        updateTotals();
    }

    @FXML
    private void addPayment() {
        MethodOption method = methodCombo.getValue();
        if (method == null) {
            messageLabel.setText("Selecciona una forma de pago.");
            return;
        }
        try {
            // Blank or non-numeric text throws NumberFormatException, handled by the catch below.
            BigDecimal amount = new BigDecimal(amountField.getText().trim());
            if (amount.signum() <= 0) {
                messageLabel.setText("El importe debe ser mayor a cero.");
                return;
            }
            // The amount field is not cleared, so the same amount can be added again; an empty
            // reference is stored as is.
            payments.add(new PaymentSplit(method.code(), amount, referenceField.getText()));
            referenceField.clear();
            updateTotals();
            messageLabel.setText("");
        } catch (NumberFormatException e) {
            messageLabel.setText("El importe debe ser numerico.");
        }
    }

    @FXML
    private void removePayment() {
        PaymentSplit selected = paymentsTable.getSelectionModel().getSelectedItem();
        if (selected != null) {
            payments.remove(selected);
            updateTotals();
        }
    }

    @FXML
    private void confirm() {
        // Non-cash payments may not exceed the total; cash must cover whatever they leave open.
        BigDecimal nonCash = sum(p -> !"EFECTIVO".equals(p.method()));
        BigDecimal cash = sum(p -> "EFECTIVO".equals(p.method()));
        // Example: total 100 with card 120 is rejected here, whatever cash was added.
        if (nonCash.compareTo(totalDue) > 0) {
            messageLabel.setText("Las formas de pago distintas a efectivo superan el total de la venta.");
            return;
        }
        BigDecimal remainingForCash = totalDue.subtract(nonCash);
        // Example: total 100, card 30, cash 60 leaves 70 for cash and reports 10 missing.
        if (cash.compareTo(remainingForCash) < 0) {
            messageLabel.setText("Falta cubrir " + remainingForCash.subtract(cash) + " para completar el cobro.");
            return;
        }
        // Checked last because with a total of zero and no splits both checks above pass, so only
        // this blocks it.
        if (payments.isEmpty()) {
            messageLabel.setText("Agrega al menos una forma de pago.");
            return;
        }
        confirmed = true;
        close();
    }

    @FXML
    private void cancel() {
        confirmed = false;
        close();
    }

    /**
     * Closes the window that owns the dialog; the caller reads isConfirmed afterwards.
     */
    private void close() {
        ((Stage) totalDueLabel.getScene().getWindow()).close();
    }

    private void updateTotals() {
        // Only cash beyond what non-cash payments leave open is returned as change.
        BigDecimal nonCash = sum(p -> !"EFECTIVO".equals(p.method()));
        BigDecimal cash = sum(p -> "EFECTIVO".equals(p.method()));
        BigDecimal remainingForCash = totalDue.subtract(nonCash);
        // Goes negative once payments exceed the total; shown as zero below.
        BigDecimal remainingToPay = remainingForCash.subtract(cash);
        // Change is cash minus the amount left open for cash, floored at zero. Example: total 100,
        // card 30, cash 80 leaves 10 as change, but with card 120 and cash 10 all 10 is change.
        BigDecimal change = cash.subtract(remainingForCash.signum() < 0 ? BigDecimal.ZERO : remainingForCash);
        remainingLabel.setText("$" + (remainingToPay.signum() < 0 ? BigDecimal.ZERO : remainingToPay));
        changeLabel.setText("$" + (change.signum() < 0 ? BigDecimal.ZERO : change));
    }

    private BigDecimal sum(Predicate<PaymentSplit> filter) {
        // Returns zero when no split matches, including on an empty list.
        return payments.stream().filter(filter).map(PaymentSplit::amount).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private String label(String method) {
        return switch (method) {
            case "EFECTIVO" -> "Efectivo";
            case "TARJETA" -> "Tarjeta";
            case "VALE" -> "Vale";
            case "TRANSFERENCIA" -> "Transferencia";
            case "CREDITO_CLIENTE" -> "Credito cliente";
            default -> method;
        };
    }

    public boolean isConfirmed() { return confirmed; }
    public List<PaymentSplit> payments() { return payments; }

    private record MethodOption(String code, String label) {
        /**
         * The combo displays an item through toString, so this shows the label rather than the
         * code.
         */
        @Override public String toString() { return label; }
    }
}
