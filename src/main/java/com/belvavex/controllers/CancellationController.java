/*
 * Drives sale cancellation by folio. The table lists sales matching the search text, and selecting
 * a row copies its folio into the folio field. A cancel is first attempted with no authorizer. If
 * the service answers with a PermissionException, a modal supervisor dialog opens for the
 * sales.cancel permission. After the dialog is confirmed, the cancel is retried with the
 * supervisor's id. The table is searched again after each successful cancel so the new status
 * shows.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.exceptions.PermissionException;
import com.belvavex.models.SaleSummary;
import com.belvavex.services.SaleLifecycleService;
import com.belvavex.services.SaleService;

import java.math.BigDecimal;
import java.time.LocalDateTime;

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
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class CancellationController {
    private final SaleLifecycleService service = new SaleLifecycleService();
    private final SaleService saleService = new SaleService();
    @FXML private TextField folioField;
    @FXML private TextField searchField;
    @FXML private TextArea reasonField;
    @FXML private Label messageLabel;
    @FXML private TableView<SaleSummary> salesTable;
    @FXML private TableColumn<SaleSummary, String> folioColumn;
    @FXML private TableColumn<SaleSummary, String> customerColumn;
    @FXML private TableColumn<SaleSummary, String> cashierColumn;
    @FXML private TableColumn<SaleSummary, String> statusColumn;
    @FXML private TableColumn<SaleSummary, LocalDateTime> dateColumn;
    @FXML private TableColumn<SaleSummary, BigDecimal> totalColumn;

    @FXML
    public void initialize() {
        folioColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().folio()));
        dateColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().createdAt()));
        customerColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().customer()));
        cashierColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().cashier()));
        totalColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().total()));
        statusColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        // A null value occurs when the selection is cleared, and the folio field then keeps its
        // text. The user can also type a folio directly without selecting a row.
        salesTable.getSelectionModel().selectedItemProperty().addListener((obs, old, value) -> {
            if (value != null) folioField.setText(value.folio());
        });
        searchSales();
    }

    @FXML
    private void searchSales() {
        // The raw field text is passed through, including empty text on the first load from
        // initialize.
        salesTable.setItems(FXCollections.observableArrayList(saleService.search(searchField.getText())));
    }

    @FXML
    private void processCancellation() {
        try {
            // A null third argument means no supervisor authorization. Other AppExceptions from
            // this call only show their message.
            service.cancelSale(folioField.getText(), reasonField.getText(), null);
            messageLabel.setText("Venta cancelada correctamente.");
            searchSales();
        } catch (PermissionException e) {
            // El cajero no puede cancelar solo: se pide autorización de un supervisor.
            SupervisorAuthDialogController auth = openSupervisorDialog();
            // The dialog was closed without confirming, so no second attempt is made.
            if (!auth.isConfirmed()) {
                messageLabel.setText("La cancelacion requiere autorizacion de un supervisor.");
                return;
            }
            try {
                // The folio and reason are read again, but they are unchanged because the modal
                // dialog blocked input to this window. A failure on this retry shows its message,
                // and no new dialog opens.
                service.cancelSale(folioField.getText(), reasonField.getText(), auth.authorizedBy().id());
                messageLabel.setText("Venta cancelada con autorizacion de " + auth.authorizedBy().fullName() + ".");
                searchSales();
            } catch (AppException ex) {
                messageLabel.setText(ex.getMessage());
            }
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    /**
     * Loads the dialog, blocks in showAndWait until it closes, and then returns the controller so
     * the caller can read isConfirmed and authorizedBy. Any failure is rethrown as an
     * IllegalStateException, which processCancellation does not catch.
     */
    private SupervisorAuthDialogController openSupervisorDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/supervisor-auth-dialog.fxml"));
            Parent view = loader.load();
            SupervisorAuthDialogController controller = loader.getController();
            // init is called before showAndWait so the dialog knows which permission to check
            // before the user can interact with it.
            controller.init("sales.cancel");
            Stage stage = new Stage();
            stage.setTitle("Autorizacion de supervisor");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(view));
            stage.getScene().getStylesheets().add(getClass().getResource("/css/app.css").toExternalForm());
            stage.sizeToScene();
            stage.setResizable(false);
            stage.showAndWait();
            return controller;
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo abrir la autorizacion de supervisor.", e);
        }
    }
}
