/*
 * Shows a customer picker for a sale. Each edit of the search box restarts a 150 ms pause, and
 * only when that pause runs out does search reload the table through searchForSale, so a burst of
 * keystrokes gives one query. The Down arrow moves focus from the box to the first row. Enter in
 * the table, or the select action, stores the highlighted customer and closes the window, and the
 * opener reads the choice through selectedCustomer once the dialog is gone.
 */
package com.belvavex.controllers;

import com.belvavex.models.Customer;
import com.belvavex.services.CustomerService;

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

public class CustomerSearchDialogController {
    private final CustomerService customerService = new CustomerService();
    /**
     * One pause is reused for every keystroke; playFromStart restarts it, so typing three letters
     * less than 150 ms apart runs a single search.
     */
    private final PauseTransition searchDebounce = new PauseTransition(Duration.millis(150));
    private Customer selectedCustomer;

    @FXML
    private TextField searchField;

    @FXML
    private Label messageLabel;

    @FXML
    private TableView<Customer> customersTable;

    @FXML
    private TableColumn<Customer, String> nameColumn;

    @FXML
    private TableColumn<Customer, String> phoneColumn;

    @FXML
    private TableColumn<Customer, String> emailColumn;

    @FXML
    private TableColumn<Customer, BigDecimal> balanceColumn;

    @FXML
    public void initialize() {
        nameColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().displayName()));
        phoneColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().phone()));
        emailColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().email()));
        balanceColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().balance()));
        searchDebounce.setOnFinished(event -> search());
        searchField.textProperty().addListener((obs, old, value) -> searchDebounce.playFromStart());
        searchField.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            // Acts only when the table has rows, so on an empty result the key stays with the text
            // field; consuming the press stops the field from also handling it.
            if (event.getCode() == KeyCode.DOWN && !customersTable.getItems().isEmpty()) {
                customersTable.requestFocus();
                customersTable.getSelectionModel().select(0);
                customersTable.getFocusModel().focus(0);
                event.consume();
            }
        });
        customersTable.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                selectCustomer();
                event.consume();
            }
        });
        // Fills the table once when the dialog opens, using the field's starting text, without
        // waiting for the pause.
        search();
    }

    @FXML
    private void search() {
        customersTable.setItems(FXCollections.observableArrayList(customerService.searchForSale(searchField.getText())));
    }

    @FXML
    private void selectCustomer() {
        selectedCustomer = customersTable.getSelectionModel().getSelectedItem();
        // With no row highlighted, any earlier choice is overwritten with null and the dialog
        // stays open with a hint.
        if (selectedCustomer == null) {
            messageLabel.setText("Selecciona un cliente de la tabla.");
            return;
        }
        close();
    }

    @FXML
    private void close() {
        ((Stage) searchField.getScene().getWindow()).close();
    }

    /**
     * Null when the window was closed through close without a row being chosen.
     */
    public Customer selectedCustomer() {
        return selectedCustomer;
    }
}
