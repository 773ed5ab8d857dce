/*
 * Lists the suspended sales from SaleDraftService so the user can resume one or delete one. Resume
 * stores the chosen folio, marks the dialog confirmed and closes it, after which the opener reads
 * isConfirmed and selectedFolio. Discard deletes the chosen draft after a confirmation prompt and
 * reloads the list, leaving the dialog open.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.models.SuspendedSale;
import com.belvavex.services.SaleDraftService;
import com.belvavex.utils.DialogUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class SuspendedSalesDialogController {
    private final SaleDraftService draftService = new SaleDraftService();
    private String selectedFolio;
    /**
     * Stays false when the window is closed through close or by any route other than resume, so
     * the caller only resumes after a real choice.
     */
    private boolean confirmed;

    @FXML private TableView<SuspendedSale> table;
    @FXML private TableColumn<SuspendedSale, String> folioColumn;
    @FXML private TableColumn<SuspendedSale, String> cashierColumn;
    @FXML private TableColumn<SuspendedSale, LocalDateTime> dateColumn;
    @FXML private TableColumn<SuspendedSale, Number> itemCountColumn;
    @FXML private TableColumn<SuspendedSale, BigDecimal> totalColumn;
    @FXML private Label messageLabel;

    @FXML
    public void initialize() {
        folioColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().folio()));
        dateColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().createdAt()));
        cashierColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().cashier()));
        itemCountColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().itemCount()));
        totalColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().total()));
        refresh();
    }

    @FXML
    private void refresh() {
        // If listing fails, the message is shown and the table keeps its previous items, because
        // setItems is never reached.
        try {
            table.setItems(FXCollections.observableArrayList(draftService.list()));
        } catch (AppException ex) {
            messageLabel.setText(ex.getMessage());
        }
    }

    @FXML
    private void resume() {
        SuspendedSale selected = table.getSelectionModel().getSelectedItem();
        // With no row selected the dialog stays open and confirmed is left unchanged.
        if (selected == null) { messageLabel.setText("Selecciona una venta suspendida."); return; }
        selectedFolio = selected.folio();
        confirmed = true;
        close();
    }

    @FXML
    private void discard() {
        SuspendedSale selected = table.getSelectionModel().getSelectedItem();
        if (selected != null && DialogUtils.confirm("Eliminar venta suspendida", "Deseas eliminar definitivamente esta venta suspendida?")) {
            // The folio is the key used both to delete a draft here and to pick one in resume.
            draftService.discard(selected.folio());
            refresh();
        }
    }

    /**
     * close is also bound as an FXML action, and on that route confirmed stays false.
     */
    @FXML private void close() { ((javafx.stage.Stage) table.getScene().getWindow()).close(); }
    public boolean isConfirmed() { return confirmed; }
    public String selectedFolio() { return selectedFolio; }
}
