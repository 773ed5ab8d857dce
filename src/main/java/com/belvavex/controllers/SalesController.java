/*
 * Lists sales and opens print previews of a selected sale's ticket or invoice data. initialize
 * binds the columns and loads the list through refresh. reprint and printInvoiceData each need a
 * selected row, ask SaleService for text lines by folio and pass them to PrintPreviewController.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.models.SaleSummary;
import com.belvavex.services.SaleService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class SalesController {
    private final SaleService service = new SaleService();
    @FXML private TableView<SaleSummary> table;
    @FXML private TableColumn<SaleSummary, String> folioColumn;
    @FXML private TableColumn<SaleSummary, String> customerColumn;
    @FXML private TableColumn<SaleSummary, String> cashierColumn;
    @FXML private TableColumn<SaleSummary, String> statusColumn;
    @FXML private TableColumn<SaleSummary, LocalDateTime> dateColumn;
    @FXML private TableColumn<SaleSummary, BigDecimal> totalColumn;
    @FXML private Label messageLabel;

    /*Carga datos iniciales.*/
    @FXML
    public void initialize() {
        // Each column wraps one SaleSummary field in a fresh property, so rows show the values as
        // loaded until refresh replaces the list.
        folioColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().folio()));
        dateColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().createdAt()));
        customerColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().customer()));
        cashierColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().cashier()));
        totalColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().total()));
        statusColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        refresh();
    }

    /* Actualiza informacion visible.*/
    @FXML
    private void refresh() {
        // search is called with no filter, and the table's list is replaced on each call rather
        // than merged.
        table.setItems(FXCollections.observableArrayList(service.search()));
    }

    /*Reimprime el ticket de la venta seleccionada.*/
    @FXML
    private void reprint() {
        SaleSummary selected = table.getSelectionModel().getSelectedItem();
        if (selected == null) {
            messageLabel.setText("Selecciona una venta para reimprimir.");
            return;
        }
        try {
            // An AppException from the service goes to messageLabel, and no preview opens.
            List<String> lines = service.reprintTicketLines(selected.folio());
            // The folio is also the last argument here, while the invoice preview adds a -factura
            // suffix, so the two previews receive different values.
            PrintPreviewController.open("Reimpresion - " + selected.folio(), lines, true, selected.folio());
            // Clearing the label after a successful open removes any earlier selection warning or
            // error.
            messageLabel.setText("");
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    /* muestra los datos de facturacion de la venta seleccionada.*/
    @FXML
    private void printInvoiceData() {
        SaleSummary selected = table.getSelectionModel().getSelectedItem();
        if (selected == null) {
            messageLabel.setText("Selecciona una venta para ver sus datos de facturacion.");
            return;
        }
        try {
            List<String> lines = service.invoiceDataLines(selected.folio());
            PrintPreviewController.open("Datos de factura - " + selected.folio(), lines, true, selected.folio() + "-factura");
            messageLabel.setText("");
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }
}
