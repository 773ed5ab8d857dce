/*
 * Maintains categories through a table and an edit form. Selecting a row copies it into the form
 * and into the selected field. That field decides whether save sends the row's id or 0, and which
 * of the deactivate and reactivate buttons is enabled. After each change the form is reset and the
 * list is reloaded from the service using the current search text.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Category;
import com.belvavex.services.CategoryService;
import com.belvavex.utils.DialogUtils;
import com.belvavex.utils.ExceptionHandler;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class CategoriesController {
    private final CategoryService service = new CategoryService();
    /**
     * The row being edited; null means the form describes a new category.
     */
    private Category selected;

    @FXML private TextField searchField, nameField, colorField, iconField;
    @FXML private Label messageLabel;
    @FXML private TableView<Category> categoriesTable;
    @FXML private TableColumn<Category, Long> idColumn;
    @FXML private TableColumn<Category, String> nameColumn, colorColumn, iconColumn;
    @FXML private TableColumn<Category, Boolean> activeColumn;
    @FXML private Button deactivateButton;
    @FXML private Button reactivateButton;

    @FXML public void initialize() {
        idColumn.setCellValueFactory(cell -> new javafx.beans.property.SimpleObjectProperty<>(cell.getValue().id()));
        nameColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().name()));
        colorColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().color()));
        iconColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().icon()));
        activeColumn.setCellValueFactory(cell -> new javafx.beans.property.SimpleObjectProperty<>(cell.getValue().active()));
        // Every selection change, including a cleared selection, goes through select, so the field
        // and the buttons stay in step.
        categoriesTable.getSelectionModel().selectedItemProperty().addListener((obs, old, value) -> select(value));
        // These are the default colour and icon for a new category, and newCategory restores them.
        colorField.setText("#2563EB");
        iconField.setText("box");
        refresh();
    }

    /**
     * Reloading also clears the message, so callers that report a result must set it afterwards.
     */
    @FXML private void refresh() { categoriesTable.setItems(FXCollections.observableArrayList(service.search(searchField.getText()))); messageLabel.setText(""); }
    /**
     * Clearing the selection fires the listener with null, which leaves the fields untouched, so
     * they are reset here explicitly.
     */
    @FXML private void newCategory() { selected = null; categoriesTable.getSelectionModel().clearSelection(); nameField.clear(); colorField.setText("#2563EB"); iconField.setText("box"); updateButtons(); messageLabel.setText(""); }
    @FXML private void save() {
        // Sends id 0 when nothing is selected. The category is always sent as active, so saving an
        // inactive one passes true.
        try { long id = selected == null ? 0 : selected.id(); service.save(new Category(id, nameField.getText(), colorField.getText(), iconField.getText(), true)); newCategory(); refresh(); messageLabel.setText("Categoria guardada correctamente."); }
        catch (ValidationException e) { messageLabel.setText(e.getMessage()); }
        catch (AppException e) { messageLabel.setText(e.getMessage()); }
        catch (Exception e) { ExceptionHandler.log(e); messageLabel.setText("Error inesperado. Revisa logs."); }
    }
    /**
     * Only deactivation asks for confirmation; both actions do nothing without a selection.
     */
    @FXML private void deactivate() { if (selected != null && DialogUtils.confirm("Desactivar categoria", "Deseas desactivar la categoria seleccionada?")) { service.setActive(selected, false); newCategory(); refresh(); } }
    @FXML private void reactivate() { if (selected != null) { service.setActive(selected, true); newCategory(); refresh(); } }
    private void select(Category category) {
        selected = category;
        if (category != null) { nameField.setText(category.name()); colorField.setText(category.color()); iconField.setText(category.icon()); }
        updateButtons();
    }
    private void updateButtons() {
        boolean hasSelection = selected != null;
        // With no selection both buttons are disabled. Otherwise only the button that switches to
        // the opposite state is enabled.
        deactivateButton.setDisable(!hasSelection || !selected.active());
        reactivateButton.setDisable(!hasSelection || selected.active());
    }
}
