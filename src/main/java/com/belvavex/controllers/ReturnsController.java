/*
 * Lets a user pick a sale, enter a quantity to return for each item and submit the return, asking
 * for supervisor authorization when needed. Selecting a sale writes its folio into folioField and
 * calls loadItems, which rebuilds quantityToReturn with a zero property for each item. The
 * editable return column binds directly to those properties, so edits land in the map.
 * processReturn sends the positive quantities through SaleLifecycleService; on a
 * PermissionException it opens a modal supervisor dialog and retries once with the supervisor's
 * id.
 */
package com.belvavex.controllers;

import com.belvavex.dto.ReturnLine;
import com.belvavex.exceptions.AppException;
import com.belvavex.exceptions.PermissionException;
import com.belvavex.models.SaleItemLine;
import com.belvavex.models.SaleSummary;
import com.belvavex.services.SaleLifecycleService;
import com.belvavex.services.SaleService;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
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
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.converter.BigDecimalStringConverter;

public class ReturnsController {
    private final SaleLifecycleService service = new SaleLifecycleService();
    private final SaleService saleService = new SaleService();
    /**
     * Keyed by saleItemId. Insertion order follows the item list, so ReturnLines go out in table
     * order.
     */
    private final Map<Long, ObjectProperty<BigDecimal>> quantityToReturn = new LinkedHashMap<>();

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
    @FXML private TableView<SaleItemLine> itemsTable;
    @FXML private TableColumn<SaleItemLine, String> itemProductColumn;
    @FXML private TableColumn<SaleItemLine, BigDecimal> itemQtyColumn;
    @FXML private TableColumn<SaleItemLine, BigDecimal> itemReturnedColumn;
    @FXML private TableColumn<SaleItemLine, BigDecimal> itemReturnableColumn;
    @FXML private TableColumn<SaleItemLine, BigDecimal> itemReturnQtyColumn;

    /* tabla de partidas editable para capturar cantidades a devolver.*/
    @FXML
    public void initialize() {
        folioColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().folio()));
        dateColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().createdAt()));
        customerColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().customer()));
        cashierColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().cashier()));
        totalColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().total()));
        statusColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        salesTable.getSelectionModel().selectedItemProperty().addListener((obs, old, value) -> {
            if (value != null) {
                folioField.setText(value.folio());
                loadItems();
            }
        });

        itemProductColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().productName()));
        itemQtyColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().quantity()));
        itemReturnedColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().alreadyReturned()));
        itemReturnableColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().returnable()));
        // The factory returns the map's own property rather than a new one, so the column's
        // default edit commit writes the edited value straight into quantityToReturn.
        itemReturnQtyColumn.setCellValueFactory(c -> quantityToReturn.get(c.getValue().saleItemId()));
        // BigDecimalStringConverter turns a cleared cell into null, which processReturn skips.
        itemReturnQtyColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BigDecimalStringConverter()));
        // The table must be editable for the return-quantity cells to enter edit mode.
        itemsTable.setEditable(true);
        // The first search uses whatever text the search field holds when the view opens.
        searchSales();
    }

    /* busca ventas y llena la tabla.*/
    @FXML
    private void searchSales() {
        salesTable.setItems(FXCollections.observableArrayList(saleService.search(searchField.getText())));
    }

    /* Carga las partidas de la venta seleccionada para procesar la devolución.*/
    @FXML
    private void loadItems() {
        try {
            // The folio is read from the text field, so this works both for a selected sale and
            // for a folio typed by hand.
            List<SaleItemLine> items = service.saleItemsForReturn(folioField.getText());
            // The map is cleared only after the service call succeeds, then filled with a fresh
            // zero per item, discarding quantities typed for the previous sale.
            quantityToReturn.clear();
            items.forEach(item -> quantityToReturn.put(item.saleItemId(), new SimpleObjectProperty<>(BigDecimal.ZERO)));
            itemsTable.setItems(FXCollections.observableArrayList(items));
            messageLabel.setText("");
        } catch (AppException e) {
            itemsTable.setItems(FXCollections.observableArrayList());
            messageLabel.setText(e.getMessage());
        }
    }

    /* toma las cantidades capturadas y llama al proceso de devolucion.*/
    @FXML
    private void processReturn() {
        // Only entries with a non-null, strictly positive quantity become ReturnLines, so zeros
        // and cleared cells are dropped; entering 2 on one item and leaving the others at 0 sends
        // a single line with quantity 2.
        List<ReturnLine> lines = quantityToReturn.entrySet().stream()
            .filter(entry -> entry.getValue().get() != null && entry.getValue().get().signum() > 0)
            .map(entry -> new ReturnLine(entry.getKey(), entry.getValue().get()))
            .toList();
        if (lines.isEmpty()) {
            messageLabel.setText("Captura la cantidad a devolver de al menos una partida.");
            return;
        }
        try {
            // The first attempt passes null as the authorizer; the service decides whether that is
            // enough.
            service.returnItems(folioField.getText(), lines, reasonField.getText(), null);
            // loadItems clears the message, so the confirmation is set after it.
            searchSales();
            loadItems();
            messageLabel.setText("Devolucion registrada correctamente.");
        } catch (PermissionException e) {
            // showAndWait inside openSupervisorDialog blocks until the dialog closes, so the
            // confirmation can be read right away.
            SupervisorAuthDialogController auth = openSupervisorDialog();
            if (!auth.isConfirmed()) {
                messageLabel.setText("La devolucion requiere autorizacion de un supervisor.");
                return;
            }
            try {
                // The retry sends the same folio, lines and reason with the supervisor's id; a
                // second failure of any kind only shows its message.
                service.returnItems(folioField.getText(), lines, reasonField.getText(), auth.authorizedBy().id());
                searchSales();
                loadItems();
                messageLabel.setText("Devolucion registrada con autorizacion de " + auth.authorizedBy().fullName() + ".");
            } catch (AppException ex) {
                messageLabel.setText(ex.getMessage());
            }
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    private SupervisorAuthDialogController openSupervisorDialog() {
        try {
            // A new dialog is built from FXML for each request and is given the app stylesheet;
            // any loading failure is rethrown as IllegalStateException.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/supervisor-auth-dialog.fxml"));
            Parent view = loader.load();
            SupervisorAuthDialogController controller = loader.getController();
            // The dialog is opened with the "returns.manage" permission, the same one that
            // SaleLifecycleService.returnItems checks for the supervisor.
            controller.init("returns.manage");
            Stage stage = new Stage();
            stage.setTitle("Autorizacion de supervisor");
            // Application-modal blocks input to the other windows until the dialog closes.
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(view));
            stage.getScene().getStylesheets().add(getClass().getResource("/css/app.css").toExternalForm());
            stage.sizeToScene();
            stage.setResizable(false);
            stage.showAndWait();
            // The controller is returned after the window has closed, carrying its confirmed state
            // and the authorizing user.
            return controller;
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo abrir la autorizacion de supervisor.", e);
        }
    }
}
