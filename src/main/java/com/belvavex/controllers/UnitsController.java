/*
 * Drives a unit-of-measure maintenance screen backed by UnitService, with a filterable table of
 * units and a form for name, abbreviation, conversion group and factor to base. Selecting a row
 * fills the form. save normalizes the group and factor, builds a Unit, and on success resets the
 * form and reloads the table. refresh also rebuilds the group combo's suggestions from the loaded
 * rows, and deactivate and reactivate flip the selected unit's active flag.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Unit;
import com.belvavex.services.UnitService;
import com.belvavex.utils.DialogUtils;
import com.belvavex.utils.ExceptionHandler;

import java.math.BigDecimal;
import java.util.Comparator;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class UnitsController {
    private final UnitService service = new UnitService();
    /**
     * Unit being edited, or null for a new one; on save its id is reused.
     */
    private Unit selected;

    @FXML private TextField searchField;
    @FXML private TextField nameField;
    @FXML private TextField abbreviationField;
    @FXML private ComboBox<String> groupCombo;
    @FXML private TextField factorField;
    @FXML private Label messageLabel;

    @FXML private TableView<Unit> unitsTable;
    @FXML private TableColumn<Unit, Long> idColumn;
    @FXML private TableColumn<Unit, String> nameColumn;
    @FXML private TableColumn<Unit, String> abbreviationColumn;
    @FXML private TableColumn<Unit, String> groupColumn;
    @FXML private TableColumn<Unit, String> factorColumn;
    @FXML private TableColumn<Unit, Boolean> activeColumn;
    @FXML private Button deactivateButton;
    @FXML private Button reactivateButton;

    @FXML
    public void initialize() {
        idColumn.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().id()));
        nameColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().name()));
        abbreviationColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().abbreviation()));
        groupColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().conversionGroup()));
        // stripTrailingZeros plus toPlainString shows 1000.000 as 1000 and 0.500 as 0.5, without
        // the exponent form 1E+3 that stripTrailingZeros alone would print.
        factorColumn.setCellValueFactory(cell -> new SimpleStringProperty(cell.getValue().factorToBase().stripTrailingZeros().toPlainString()));
        activeColumn.setCellValueFactory(cell -> new SimpleObjectProperty<>(cell.getValue().active()));
        unitsTable.getSelectionModel().selectedItemProperty().addListener((obs, old, value) -> select(value));

        // Being editable, the combo accepts a group typed by the user that is not in its list.
        groupCombo.setEditable(true);
        groupCombo.setItems(FXCollections.observableArrayList("CONTEO", "PESO", "VOLUMEN", "LONGITUD"));
        groupCombo.setValue("CONTEO");
        // A new unit starts in group CONTEO with factor 1; newUnit restores the same defaults.
        factorField.setText("1");

        refresh();
    }

    @FXML
    private void refresh() {
        unitsTable.setItems(FXCollections.observableArrayList(service.search(searchField.getText())));
        // Suggestions come from the rows just loaded, so the current search text limits which
        // extra groups appear.
        refreshGroupSuggestions();
        messageLabel.setText("");
    }

    /** Mantiene la lista de grupos de conversión como SUGERENCIA (no restricción): combina los grupos
     *  base con cualquier grupo que ya exista en la tabla, sin bloquear que el usuario escriba otro. */
    private void refreshGroupSuggestions() {
        // Example: rows in groups PESO, CAJA, PESO give [CAJA, PESO]. Merged with the base four,
        // the result is CONTEO, PESO, VOLUMEN, LONGITUD, CAJA, because the LinkedHashSet keeps the
        // base order first and drops the repeated PESO.
        List<String> groups = unitsTable.getItems().stream()
                .map(Unit::conversionGroup)
                .distinct()
                .sorted(Comparator.naturalOrder())
                .toList();
        java.util.LinkedHashSet<String> merged = new java.util.LinkedHashSet<>(List.of("CONTEO", "PESO", "VOLUMEN", "LONGITUD"));
        merged.addAll(groups);
        groupCombo.setItems(FXCollections.observableArrayList(merged));
    }

    @FXML
    private void newUnit() {
        selected = null;
        // When a row was selected, clearing the selection fires the listener with null. That
        // listener leaves the form text alone, so the fields are reset explicitly below.
        unitsTable.getSelectionModel().clearSelection();
        nameField.clear();
        abbreviationField.clear();
        groupCombo.setValue("CONTEO");
        factorField.setText("1");
        updateButtons();
        messageLabel.setText("");
    }

    @FXML
    private void save() {
        try {
            // Id 0 is sent for a new unit and the selected unit's id for an edit.
            long id = selected == null ? 0 : selected.id();
            // An unparsable factor becomes zero here instead of throwing; see parseFactor.
            BigDecimal factor = parseFactor();
            // Trimming and upper-casing turn " peso " into PESO, so it matches the base
            // suggestion; a null combo value becomes an empty string.
            String group = groupCombo.getValue() == null ? "" : groupCombo.getValue().trim().toUpperCase();
            service.save(new Unit(id, nameField.getText(), abbreviationField.getText(), group, factor, true));
            newUnit();
            refresh();
            messageLabel.setText("Unidad guardada correctamente.");
        } catch (ValidationException ex) {
            messageLabel.setText(ex.getMessage());
        } catch (AppException ex) {
            messageLabel.setText(ex.getMessage());
        } catch (Exception ex) {
            ExceptionHandler.log(ex);
            messageLabel.setText("Error inesperado. Revisa logs.");
        }
    }

    /**
     * Example: "2.5" gives 2.5, while an empty field, "abc" or null text (trim throws) all give
     * BigDecimal.ZERO, which save passes to the service unchanged.
     */
    private BigDecimal parseFactor() {
        try {
            return new BigDecimal(factorField.getText().trim());
        } catch (Exception ex) {
            return BigDecimal.ZERO;
        }
    }

    @FXML
    private void deactivate() {
        // Deactivation asks for confirmation, but reactivation does not.
        if (selected != null && DialogUtils.confirm("Desactivar unidad", "Deseas desactivar la unidad seleccionada?")) {
            service.setActive(selected, false);
            // newUnit runs before refresh, so selected is already null when the reloaded rows
            // appear.
            newUnit();
            refresh();
        }
    }

    @FXML
    private void reactivate() {
        if (selected != null) {
            service.setActive(selected, true);
            newUnit();
            refresh();
        }
    }

    private void select(Unit unit) {
        selected = unit;
        // A null unit, as when the selection is cleared, keeps the form text and only resets
        // selected and the buttons.
        if (unit != null) {
            nameField.setText(unit.name());
            abbreviationField.setText(unit.abbreviation());
            groupCombo.setValue(unit.conversionGroup());
            factorField.setText(unit.factorToBase().stripTrailingZeros().toPlainString());
        }
        updateButtons();
    }

    private void updateButtons() {
        boolean hasSelection = selected != null;
        // Deactivate is enabled only for an active selected unit and reactivate only for an
        // inactive one; the short-circuit keeps active() from being called on null.
        deactivateButton.setDisable(!hasSelection || !selected.active());
        reactivateButton.setDisable(!hasSelection || selected.active());
    }
}
