/*
 * Runs a modal product picker: edits to the search text restart a 150 ms pause, and only when it
 * ends is the table reloaded from the product service with the current text. Down arrow moves from
 * the text field to the first row, and Enter in the table (or the select action) stores the
 * highlighted product and closes the window. The caller reads selectedProduct() once the window
 * has closed, and gets null if none was chosen.
 */
package com.belvavex.controllers;

import com.belvavex.models.Product;
import com.belvavex.services.ProductService;

import java.math.BigDecimal;

import javafx.animation.PauseTransition;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.util.Duration;

public class ProductSearchDialogController {
    private final ProductService productService = new ProductService();
    /**
     * Each keystroke calls playFromStart, so typing "abc" quickly runs a single search 150 ms
     * after the last key.
     */
    private final PauseTransition searchDebounce = new PauseTransition(Duration.millis(150));
    private Product selectedProduct;

    @FXML private TextField searchField;
    @FXML private Label messageLabel;
    @FXML private TableView<Product> productsTable;
    @FXML private TableColumn<Product, String> codeColumn;
    @FXML private TableColumn<Product, String> nameColumn;
    @FXML private TableColumn<Product, BigDecimal> priceColumn;
    @FXML private TableColumn<Product, BigDecimal> stockColumn;

    @FXML public void initialize() {
        codeColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().internalCode()));
        nameColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        priceColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().salePrice()));
        stockColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().stock()));
        searchDebounce.setOnFinished(event -> search());
        searchField.textProperty().addListener((obs, old, value) -> searchDebounce.playFromStart());
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            // Only when rows exist; with an empty table Down keeps its normal effect in the text
            // field.
            if (event.getCode() == KeyCode.DOWN && !productsTable.getItems().isEmpty()) {
                productsTable.requestFocus();
                // Selecting and focusing row 0 lets an immediate Enter act on that row.
                productsTable.getSelectionModel().select(0);
                productsTable.getFocusModel().focus(0);
                // Consumed so the text field does not also handle the Down key.
                event.consume();
            }
        });
        productsTable.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                selectProduct();
                event.consume();
            }
        });
        // Fills the table once when the dialog opens, before any typing starts the debounce.
        search();
    }

    /**
     * Each search replaces the whole item list, so any earlier row selection is lost.
     */
    @FXML private void search() { productsTable.setItems(FXCollections.observableArrayList(productService.search(searchField.getText()))); }

    @FXML private void selectProduct() {
        selectedProduct = productsTable.getSelectionModel().getSelectedItem();
        // With no row chosen, selectedProduct stays null and the dialog stays open with a hint.
        if (selectedProduct == null) {
            messageLabel.setText("Selecciona un producto de la tabla.");
            return;
        }
        close();
    }

    /**
     * Needs the view to be shown in a Stage, since the window is cast to Stage.
     */
    @FXML private void close() {
        ((Stage) searchField.getScene().getWindow()).close();
    }

    public Product selectedProduct() {
        return selectedProduct;
    }
}
