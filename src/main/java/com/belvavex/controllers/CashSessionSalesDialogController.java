/*
 * Shows the sales recorded under one cash session in a modal window. The static open method loads
 * the FXML, whose loader runs initialize to bind the columns. It then calls load on the new
 * controller to fetch rows from the sale service and fill the table and message, and blocks until
 * the window closes. Each opening creates a fresh controller and service.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.models.CashSessionSaleRow;
import com.belvavex.services.SaleService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Modality;
import javafx.stage.Stage;

/**
 * Dialogo modal con el detalle de las ventas registradas en una caja chica.
 * Se reabre cada vez que se solicita, consultando las ventas en ese momento.
 */
public class CashSessionSalesDialogController {

    private final SaleService saleService = new SaleService();

    @FXML private Label titleLabel;
    @FXML private Label messageLabel;
    @FXML private TableView<CashSessionSaleRow> salesTable;
    @FXML private TableColumn<CashSessionSaleRow, String> folioColumn;
    @FXML private TableColumn<CashSessionSaleRow, LocalDateTime> dateColumn;
    @FXML private TableColumn<CashSessionSaleRow, String> customerColumn;
    @FXML private TableColumn<CashSessionSaleRow, String> paymentColumn;
    @FXML private TableColumn<CashSessionSaleRow, BigDecimal> totalColumn;

    @FXML
    public void initialize() {
        // initialize runs during loader.load, before load fills the table. Each cell reads its
        // row's accessor once.
        folioColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().folio()));
        dateColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().createdAt()));
        customerColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().customer()));
        paymentColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().paymentMethods()));
        totalColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().total()));
    }

    /**
     * Must run after initialize. Rows are looked up by the session id, while the folio is used
     * only in the texts.
     */
    private void load(String windowTitle, long cashSessionId, String folio) {
        titleLabel.setText(windowTitle);
        try {
            List<CashSessionSaleRow> rows = saleService.salesByCashSession(cashSessionId);
            salesTable.setItems(FXCollections.observableArrayList(rows));
            // An empty result leaves an empty table and explains why. Otherwise the count is
            // shown, for example 3 rows give "3 venta(s) en la caja" followed by the folio.
            messageLabel.setText(rows.isEmpty()
                    ? "Esta caja (" + folio + ") no tiene ventas registradas."
                    : rows.size() + " venta(s) en la caja " + folio + ".");
        } catch (AppException e) {
            // On a service error the table keeps its earlier, initially empty, items and the
            // message shows the error.
            messageLabel.setText(e.getMessage());
        }
    }

    /**
     * Closes the window hosting the table, which ends the showAndWait call in open.
     */
    @FXML
    private void close() {
        ((Stage) salesTable.getScene().getWindow()).close();
    }

    /** Abre el dialogo ya cargado con las ventas de la caja indicada. */
    public static void open(long cashSessionId, String folio) {
        try {
            FXMLLoader loader = new FXMLLoader(
                    CashSessionSalesDialogController.class.getResource("/fxml/cash-session-sales-dialog.fxml"));
            Parent view = loader.load();
            CashSessionSalesDialogController controller = loader.getController();
            // Data is loaded before the stage exists, so the window opens already filled.
            controller.load("Ventas de la caja " + folio, cashSessionId, folio);

            Stage stage = new Stage();
            stage.setTitle("Ventas de la caja " + folio);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(view));
            stage.getScene().getStylesheets()
                    .add(CashSessionSalesDialogController.class.getResource("/css/app.css").toExternalForm());
            stage.sizeToScene();
            // Blocks the caller until the user closes the window.
            stage.showAndWait();
        } catch (Exception e) {
            // Load, resource and stylesheet failures are rethrown unchecked with the cause
            // attached.
            throw new IllegalStateException("No se pudo abrir el detalle de ventas.", e);
        }
    }
}
