/*
 * Shows the audit log in a read-only table. initialize maps each column to an AuditLog accessor
 * and loads the rows from AuditService.latest. The refresh handler reloads the rows on demand.
 */
package com.belvavex.controllers;

import com.belvavex.models.AuditLog;
import com.belvavex.services.AuditService;

import java.time.LocalDateTime;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class AuditController {
    private final AuditService service = new AuditService();
    @FXML private TableView<AuditLog> table;
    @FXML private TableColumn<AuditLog, LocalDateTime> dateColumn;
    @FXML private TableColumn<AuditLog, String> actionColumn;
    @FXML private TableColumn<AuditLog, String> moduleColumn;
    @FXML private TableColumn<AuditLog, String> descriptionColumn;
    @FXML private TableColumn<AuditLog, String> resultColumn;

    @FXML
    public void initialize() {
        // Each cell gets a new property built from the record value, so nothing is bound. New
        // audit entries appear only when refresh replaces the whole item list.
        dateColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().createdAt()));
        actionColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().action()));
        moduleColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().module()));
        descriptionColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().description()));
        resultColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().result()));
        refresh();
    }

    @FXML
    private void refresh() {
        table.setItems(FXCollections.observableArrayList(service.latest()));
    }
}
