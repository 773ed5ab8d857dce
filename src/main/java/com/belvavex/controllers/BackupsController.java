/*
 * Lists the backup files from BackupService and lets the user create a manual backup. The list is
 * refreshed on load and after each successful backup.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.services.BackupService;

import java.nio.file.Path;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;

public class BackupsController {
    private final BackupService service = new BackupService();
    @FXML private ListView<Path> backupsList;
    @FXML private Label messageLabel;

    @FXML
    public void initialize() {
        refresh();
    }

    @FXML
    private void refresh() {
        backupsList.setItems(FXCollections.observableArrayList(service.listBackups()));
    }

    @FXML
    private void createBackup() {
        try {
            Path path = service.createManualBackup();
            // The list is refreshed before the message is set so the new backup already appears
            // when the user reads its path. If creation fails, the list is left as it was.
            refresh();
            messageLabel.setText("Respaldo creado: " + path);
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }
}
