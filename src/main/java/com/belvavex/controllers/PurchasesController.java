/*
 * Builds a purchase entry: the user picks a supplier and payment option, finds a product through
 * the modal search dialog, and adds lines with quantity and cost to the list behind the table.
 * selectedProduct is shared by the dialog result, the row-selection listener and addItem, and the
 * total label is recomputed after each change to the lines. register sends the supplier, lines,
 * payment code and notes to the purchase service, then resets the form and shows the returned
 * folio.
 */
package com.belvavex.controllers;

import com.belvavex.dto.PurchaseItemRequest;
import com.belvavex.dto.PurchaseRequest;
import com.belvavex.exceptions.AppException;
import com.belvavex.models.Product;
import com.belvavex.models.Supplier;
import com.belvavex.services.PurchaseService;
import com.belvavex.services.SupplierService;

import java.math.BigDecimal;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class PurchasesController {
    private final PurchaseService purchaseService = new PurchaseService();
    private final SupplierService supplierService = new SupplierService();
    /**
     * The table is bound to this list, so add, set and remove show immediately.
     */
    private final ObservableList<PurchaseItemRequest> items = FXCollections.observableArrayList();
    /**
     * Product waiting to be added; set by the search dialog or by choosing a table row, cleared
     * after add, remove and register.
     */
    private Product selectedProduct;

    @FXML private ComboBox<Supplier> supplierCombo;
    @FXML private TextField quantityField, costField;
    @FXML private TextArea notesField;
    @FXML private ComboBox<PaymentOption> paymentMethodCombo;
    @FXML private Label selectedProductLabel, totalLabel, messageLabel;
    @FXML private TableView<PurchaseItemRequest> itemsTable;
    @FXML private TableColumn<PurchaseItemRequest, String> codeColumn, nameColumn;
    @FXML private TableColumn<PurchaseItemRequest, BigDecimal> quantityColumn, costColumn, subtotalColumn;

    @FXML public void initialize() {
        // A failure to load suppliers only shows a message; the rest of initialize still runs.
        try { supplierCombo.setItems(FXCollections.observableArrayList(supplierService.active())); }
        catch (AppException e) { messageLabel.setText(e.getMessage()); }
        // Each code is what goes to the service, while toString shows the label.
        paymentMethodCombo.setItems(FXCollections.observableArrayList(
                new PaymentOption("EFECTIVO_CAJA", "Efectivo desde caja"), new PaymentOption("TARJETA", "Tarjeta"),
                new PaymentOption("TRANSFERENCIA", "Transferencia"), new PaymentOption("CREDITO_PROVEEDOR", "Credito proveedor"),
                new PaymentOption("OTRO", "Otro")));
        // Defaults to the first option, "EFECTIVO_CAJA".
        paymentMethodCombo.getSelectionModel().selectFirst();
        codeColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().product().internalCode()));
        nameColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().product().name()));
        quantityColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().quantity()));
        costColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().cost()));
        subtotalColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().subtotal()));
        itemsTable.setItems(items);
        itemsTable.getSelectionModel().selectedItemProperty().addListener((obs, old, value) -> loadItem(value));
        quantityField.setText("1");
        costField.setText("0.00");
        selectedProductLabel.setText("Sin producto seleccionado");
        // With no lines the label reads "$0", since BigDecimal.ZERO prints as "0".
        updateTotal();
    }

    @FXML private void openProductSearch() {
        try {
            // Loaded fresh each time, so every search gets a new controller that starts with no
            // selection.
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/product-search-dialog.fxml"));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setTitle("Buscar producto");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(root));
            stage.getScene().getStylesheets().add(getClass().getResource("/css/app.css").toExternalForm());
            stage.sizeToScene();
            // Blocks until the dialog closes; only then is its controller asked for the result.
            stage.showAndWait();
            ProductSearchDialogController controller = loader.getController();
            // When the dialog closes without a choice, the current product and fields stay as they
            // were.
            if (controller.selectedProduct() != null) {
                selectedProduct = controller.selectedProduct();
                selectedProductLabel.setText(selectedProduct.internalCode() + " - " + selectedProduct.name());
                // Only the cost is prefilled, from the product's purchase price; the quantity
                // field keeps its value.
                costField.setText(selectedProduct.purchasePrice().toPlainString());
            }
        } catch (Exception e) {
            messageLabel.setText("No se pudo abrir el buscador de productos.");
        }
    }

    @FXML private void addItem() {
        if (selectedProduct == null) { messageLabel.setText("Busca y selecciona un producto primero."); return; }
        try {
            // Both fields are trimmed and parsed as BigDecimal; adding the same product twice
            // creates two separate lines.
            PurchaseItemRequest item = new PurchaseItemRequest(selectedProduct, new BigDecimal(quantityField.getText().trim()), new BigDecimal(costField.getText().trim()));
            items.add(item);
            // Resets the fields to "1" and "0.00" and clears the table selection, ready for the
            // next product.
            clearSelectedProduct();
            updateTotal();
            messageLabel.setText("Producto agregado a la entrada.");
        } catch (NumberFormatException e) {
            messageLabel.setText("Cantidad y costo deben ser numericos.");
        }
    }

    @FXML private void updateSelectedItem() {
        PurchaseItemRequest current = itemsTable.getSelectionModel().getSelectedItem();
        if (current == null) { messageLabel.setText("Selecciona una partida para actualizar."); return; }
        try {
            int index = items.indexOf(current);
            // Replaces the line at its position but keeps the row's own product, even if another
            // product was searched after selecting it.
            items.set(index, new PurchaseItemRequest(current.product(), new BigDecimal(quantityField.getText().trim()), new BigDecimal(costField.getText().trim())));
            updateTotal();
            messageLabel.setText("Partida actualizada.");
        } catch (NumberFormatException e) {
            messageLabel.setText("Cantidad y costo deben ser numericos.");
        }
    }

    @FXML private void removeItem() {
        PurchaseItemRequest current = itemsTable.getSelectionModel().getSelectedItem();
        // With no row selected, nothing happens and no message is shown.
        if (current != null) {
            items.remove(current);
            clearSelectedProduct();
            updateTotal();
        }
    }

    @FXML private void register() {
        try {
            PaymentOption payment = paymentMethodCombo.getValue();
            // Falls back to the cash code if no option is chosen.
            String paymentMethod = payment == null ? "EFECTIVO_CAJA" : payment.code();
            // stream().toList() hands the service its own list, so the items.clear() below does
            // not change the request.
            String folio = purchaseService.register(new PurchaseRequest(supplierCombo.getValue(), items.stream().toList(), paymentMethod, notesField.getText()));
            // Reset happens only after register returns; an AppException leaves lines and notes
            // for correction.
            items.clear();
            clearSelectedProduct();
            notesField.clear();
            paymentMethodCombo.getSelectionModel().selectFirst();
            updateTotal();
            messageLabel.setText("Entrada registrada: " + folio);
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    private void loadItem(PurchaseItemRequest item) {
        // Clearing the table selection sends null here; returning keeps the reset field values.
        if (item == null) {
            return;
        }
        selectedProduct = item.product();
        selectedProductLabel.setText(selectedProduct.internalCode() + " - " + selectedProduct.name());
        quantityField.setText(item.quantity().toPlainString());
        costField.setText(item.cost().toPlainString());
    }

    private void clearSelectedProduct() {
        selectedProduct = null;
        selectedProductLabel.setText("Sin producto seleccionado");
        quantityField.setText("1");
        costField.setText("0.00");
        // Fires loadItem(null), which returns immediately, so the defaults just set remain.
        itemsTable.getSelectionModel().clearSelection();
    }

    private void updateTotal() {
        // Sums the subtotals starting from ZERO, so an empty list totals 0.
        BigDecimal total = items.stream().map(PurchaseItemRequest::subtotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        // Printed with BigDecimal's toString, e.g. "$150.00" when the subtotals carry two decimal
        // places.
        totalLabel.setText("$" + total);
    }

    private record PaymentOption(String code, String label) {
        @Override public String toString() {
            return label;
        }
    }
}
