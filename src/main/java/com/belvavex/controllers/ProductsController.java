/*
 * Maintains products through a form beside a searchable table: choosing a row copies that product
 * into the fields and records it in selected, and save builds a Product from the fields and hands
 * it to the product service. A successful save, deactivation or reactivation clears the form and
 * reloads the table. The deactivate and reactivate buttons follow the active flag of the selected
 * product. initialize loads the combos before resetting the form so the default category and unit
 * can be picked.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Category;
import com.belvavex.models.Product;
import com.belvavex.models.Unit;
import com.belvavex.services.CategoryService;
import com.belvavex.services.ProductService;
import com.belvavex.services.TicketService;
import com.belvavex.services.UnitService;
import com.belvavex.utils.DialogUtils;
import com.belvavex.utils.ExceptionHandler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class ProductsController {
    private final ProductService productService = new ProductService();
    private final CategoryService categoryService = new CategoryService();
    private final UnitService unitService = new UnitService();
    private final TicketService ticketService = new TicketService();
    /**
     * Product whose data fills the form; null means the form describes a new product, and save
     * then sends id 0.
     */
    private Product selected;

    @FXML private TextField searchField, internalCodeField, barcodeField, skuField, nameField, purchasePriceField, salePriceField, wholesalePriceField, stockField, minStockField, maxStockField;
    @FXML private TextArea descriptionField;
    @FXML private ComboBox<Category> categoryCombo;
    @FXML private ComboBox<Unit> unitCombo;
    @FXML private CheckBox bulkProductCheck;
    @FXML private Label messageLabel;
    @FXML private TableView<Product> productsTable;
    @FXML private TableColumn<Product, String> codeColumn, nameColumn;
    @FXML private TableColumn<Product, BigDecimal> priceColumn, stockColumn;
    @FXML private TableColumn<Product, Boolean> activeColumn;
    @FXML private Button deactivateButton, reactivateButton;

    @FXML public void initialize() {
        codeColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().internalCode()));
        nameColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        priceColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().salePrice()));
        stockColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().stock()));
        activeColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().active()));
        // Every table selection change, including clearSelection, goes through select().
        productsTable.getSelectionModel().selectedItemProperty().addListener((obs, old, value) -> select(value));
        // Must run before newProduct, whose selectFirst calls need the combo items to be present.
        loadCombos();
        newProduct();
        refresh();
    }

    @FXML private void refresh() {
        productsTable.setItems(FXCollections.observableArrayList(productService.search(searchField.getText())));
        // Clears old messages; save sets its success text after this call so that text stays
        // visible.
        messageLabel.setText("");
    }

    @FXML private void printProducts() {
        List<String> lines = new ArrayList<>();
        // Lists only the rows currently shown, i.e. the last search result; an inactive product
        // gets the " [INACTIVO]" suffix.
        for (Product product : productsTable.getItems()) {
            lines.add(product.internalCode() + " " + product.name() + " - $" + product.salePrice() + " (stock " + product.stock() + ")" + (product.active() ? "" : " [INACTIVO]"));
        }
        List<String> content = ticketService.documentLines("LISTA DE PRODUCTOS", lines);
        PrintPreviewController.open("Lista de productos", content, false, "productos");
    }

    @FXML private void newProduct() {
        // selected is cleared first; clearSelection then fires the listener with null, which
        // leaves the fields untouched and only updates the buttons.
        selected = null;
        productsTable.getSelectionModel().clearSelection();
        internalCodeField.clear(); barcodeField.clear(); skuField.clear(); nameField.clear(); descriptionField.clear();
        // Blank wholesale price and max stock become null on save via optionalDecimal, while the
        // other numeric fields default to zero.
        purchasePriceField.setText("0.00"); salePriceField.setText("0.00"); wholesalePriceField.clear();
        stockField.setText("0"); minStockField.setText("0"); maxStockField.clear(); bulkProductCheck.setSelected(false);
        if (!categoryCombo.getItems().isEmpty()) categoryCombo.getSelectionModel().selectFirst();
        if (!unitCombo.getItems().isEmpty()) unitCombo.getSelectionModel().selectFirst();
        // With selected null, both deactivate and reactivate end up disabled.
        updateButtons();
        messageLabel.setText("");
    }

    @FXML private void save() {
        try {
            // 0 when no row is selected, otherwise the id of the product being edited.
            long id = selected == null ? 0 : selected.id();
            // Required amounts go through decimal (blank becomes zero) and optional ones through
            // optionalDecimal (blank becomes null); text such as "12,5" throws
            // NumberFormatException, caught below.
            productService.save(new Product(id, internalCodeField.getText(), barcodeField.getText(), skuField.getText(), nameField.getText(),
                    descriptionField.getText(), categoryCombo.getValue(), unitCombo.getValue(),
                    decimal(purchasePriceField.getText()), decimal(salePriceField.getText()), optionalDecimal(wholesalePriceField.getText()),
                    decimal(stockField.getText()), decimal(minStockField.getText()), optionalDecimal(maxStockField.getText()), bulkProductCheck.isSelected(), true));
            // The form is reset only after the service accepts the product, so on any error the
            // user's input stays in the fields.
            newProduct();
            refresh();
            messageLabel.setText("Producto guardado correctamente.");
        } catch (NumberFormatException e) {
            messageLabel.setText("Revisa los importes y cantidades. Usa numeros validos.");
        } catch (ValidationException e) {
            messageLabel.setText(e.getMessage());
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        } catch (Exception e) {
            ExceptionHandler.log(e);
            messageLabel.setText("Error inesperado. Revisa logs.");
        }
    }

    @FXML private void deactivate() {
        // Deactivation asks for confirmation first; reactivation below acts at once.
        if (selected != null && DialogUtils.confirm("Desactivar producto", "Deseas desactivar el producto seleccionado?")) { productService.setActive(selected, false); newProduct(); refresh(); }
    }

    @FXML private void reactivate() {
        if (selected != null) { productService.setActive(selected, true); newProduct(); refresh(); }
    }

    private void loadCombos() {
        // Only active categories and units are offered in the combos.
        categoryCombo.setItems(FXCollections.observableArrayList(categoryService.active()));
        unitCombo.setItems(FXCollections.observableArrayList(unitService.active()));
    }

    /**
     * Runs for every table selection change, including null; with null the fields keep their
     * current content.
     */
    private void select(Product product) {
        selected = product;
        if (product != null) {
            internalCodeField.setText(product.internalCode()); barcodeField.setText(product.barcode()); skuField.setText(product.sku());
            nameField.setText(product.name()); descriptionField.setText(product.description());
            categoryCombo.getSelectionModel().select(product.category()); unitCombo.getSelectionModel().select(product.unit());
            // toPlainString keeps values such as 1E+3 as "1000", so the text parses back the same
            // way on save.
            purchasePriceField.setText(product.purchasePrice().toPlainString()); salePriceField.setText(product.salePrice().toPlainString());
            // A null optional value is shown as empty text, which optionalDecimal turns back into
            // null.
            wholesalePriceField.setText(product.wholesalePrice() == null ? "" : product.wholesalePrice().toPlainString());
            stockField.setText(product.stock().toPlainString()); minStockField.setText(product.minStock().toPlainString());
            maxStockField.setText(product.maxStock() == null ? "" : product.maxStock().toPlainString());
            bulkProductCheck.setSelected(product.bulkProduct());
        }
        updateButtons();
    }

    private void updateButtons() {
        boolean hasSelection = selected != null;
        // The short-circuit on hasSelection avoids calling active() on null; deactivate is enabled
        // only for an active product and reactivate only for an inactive one.
        deactivateButton.setDisable(!hasSelection || !selected.active());
        reactivateButton.setDisable(!hasSelection || selected.active());
    }

    /**
     * Trims before parsing, so " 12.50 " gives 12.50; null or blank gives ZERO.
     */
    private BigDecimal decimal(String value) { return value == null || value.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.trim()); }
    /**
     * Same parsing as decimal, but null or blank gives null instead of zero.
     */
    private BigDecimal optionalDecimal(String value) { return value == null || value.trim().isEmpty() ? null : new BigDecimal(value.trim()); }
}
