/*
 * Drives a supplier maintenance screen backed by SupplierService, made of a searchable table and
 * an edit form. Selecting a row copies it into the form and stores it in selected. save builds a
 * Supplier from the form, then clears the form and reloads the table. Deactivate and reactivate
 * act on the selected supplier, and updateButtons keeps only the action that applies enabled.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.models.Supplier;
import com.belvavex.services.SupplierService;
import com.belvavex.utils.DialogUtils;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class SuppliersController {
    private final SupplierService service = new SupplierService();
    /**
     * The row being edited, or null while the form describes a new supplier; save and both
     * activation buttons depend on it.
     */
    private Supplier selected;

    @FXML private TextField searchField;
    @FXML private TextField legalNameField;
    @FXML private TextField businessNameField;
    @FXML private TextField rfcField;
    @FXML private TextField contactField;
    @FXML private TextField phoneField;
    @FXML private TextField emailField;
    @FXML private TextField addressField;
    @FXML private TextArea notesField;
    @FXML private Label messageLabel;
    @FXML private TableView<Supplier> table;
    @FXML private TableColumn<Supplier, String> legalColumn;
    @FXML private TableColumn<Supplier, String> businessColumn;
    @FXML private TableColumn<Supplier, String> phoneColumn;
    @FXML private TableColumn<Supplier, Boolean> activeColumn;
    @FXML private Button deactivateButton;
    @FXML private Button reactivateButton;

    @FXML
    public void initialize() {
        legalColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().legalName()));
        businessColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().businessName()));
        phoneColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().phone()));
        activeColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().active()));
        // Every selection change goes through select, so the form and buttons follow the table.
        table.getSelectionModel().selectedItemProperty().addListener((obs, old, value) -> select(value));
        refresh();
        // newRecord runs after refresh so the screen opens with an empty form and both activation
        // buttons disabled.
        newRecord();
    }

    @FXML private void refresh() { table.setItems(FXCollections.observableArrayList(service.search(searchField.getText()))); }

    @FXML
    private void newRecord() {
        selected = null;
        legalNameField.clear(); businessNameField.clear(); rfcField.clear(); contactField.clear(); phoneField.clear(); emailField.clear(); addressField.clear(); notesField.clear();
        updateButtons();
    }

    @FXML
    private void save() {
        try {
            // Id 0 is sent for a new supplier and the selected supplier's id for an edit; the
            // record is built with active set to true.
            service.save(new Supplier(selected == null ? 0 : selected.id(), legalNameField.getText(), businessNameField.getText(), rfcField.getText(), contactField.getText(), phoneField.getText(), emailField.getText(), addressField.getText(), notesField.getText(), true));
            // newRecord clears selected before refresh reloads the table, so the reloaded list
            // starts with no supplier being edited.
            newRecord(); refresh(); messageLabel.setText("Proveedor guardado correctamente.");
        } catch (AppException ex) { messageLabel.setText(ex.getMessage()); }
    }

    @FXML private void deactivate() {
        // Only deactivation asks for confirmation; reactivation below runs at once.
        if (selected != null && DialogUtils.confirm("Desactivar proveedor", "Deseas desactivar el proveedor?")) {
            service.setActive(selected, false); newRecord(); refresh();
        }
    }

    @FXML private void reactivate() { if (selected != null) { service.setActive(selected, true); newRecord(); refresh(); } }

    private void select(Supplier s) {
        selected = s;
        // A null selection leaves the form text as it was; only selected and the buttons change.
        if (s != null) {
            legalNameField.setText(s.legalName()); businessNameField.setText(s.businessName()); rfcField.setText(s.rfc()); contactField.setText(s.contactName());
            phoneField.setText(s.phone()); emailField.setText(s.email()); addressField.setText(s.address()); notesField.setText(s.notes());
        }
        updateButtons();
    }

    private void updateButtons() {
        boolean has = selected != null;
        // Deactivate is enabled only for an active selected supplier and reactivate only for an
        // inactive one; with nothing selected both are off, and the short-circuit keeps active()
        // from being called on null.
        deactivateButton.setDisable(!has || !selected.active());
        reactivateButton.setDisable(!has || selected.active());
    }
}
