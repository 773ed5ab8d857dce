/*
 * Lists products in a read-only table showing internal code, name, category name, stock and
 * minimum stock. initialize binds the columns and fills the table once, and refresh swaps in the
 * service's search results for the current text.
 */
package com.belvavex.controllers;

import com.belvavex.models.Product;
import com.belvavex.services.ProductService;

import java.math.BigDecimal;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class InventoryController {
    private final ProductService service = new ProductService();
    @FXML private TextField searchField;
    @FXML private TableView<Product> table;
    @FXML private TableColumn<Product,String> codeColumn;
    @FXML private TableColumn<Product,String> nameColumn;
    @FXML private TableColumn<Product,String> categoryColumn;
    @FXML private TableColumn<Product,BigDecimal> stockColumn;
    @FXML private TableColumn<Product,BigDecimal> minColumn;

    @FXML public void initialize(){codeColumn.setCellValueFactory(c->new SimpleStringProperty(c.getValue().internalCode()));nameColumn.setCellValueFactory(c->new SimpleStringProperty(c.getValue().name()));categoryColumn.setCellValueFactory(c->new SimpleStringProperty(c.getValue().category().name()));stockColumn.setCellValueFactory(c->new SimpleObjectProperty<>(c.getValue().stock()));minColumn.setCellValueFactory(c->new SimpleObjectProperty<>(c.getValue().minStock()));refresh();}
    /**
     * Builds a new list on each call, so all rows are replaced at once rather than merged.
     */
    @FXML private void refresh(){table.setItems(FXCollections.observableArrayList(service.search(searchField.getText())));}
}
