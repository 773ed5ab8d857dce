/*
 * Creates an EMPLEADO user, loads the users view and selects that user. It then works on the first
 * row of the permissions table through the granted column's cell value factory, not through
 * rendered cells. Setting one returned property to true and then asking the factory for a fresh
 * value checks that the tick is kept for the row. A tick held only by the property one cell got
 * would not pass.
 */
package com.belvavex.controllers;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvavex.TestSupport;
import com.belvavex.models.AppUser;
import com.belvavex.models.PermissionRow;
import com.belvavex.services.UserAdminService;

import javafx.beans.property.BooleanProperty;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.junit.jupiter.api.Test;

/**
 * Drives the real users view with its controller (needs a display: Xvfb).
 */
class UsersControllerTest {
    @Test
    @SuppressWarnings("unchecked")
    void grantedPermissionStaysCheckedWhenItsCellIsRebuilt() throws Exception {
        TestSupport.freshHomeAsAdmin();
        new UserAdminService().create("ana", "Ana Ruiz", "Tienda#77x", "EMPLEADO");
        boolean checkedAgain = TestSupport.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/users.fxml"));
            loader.load();
            TableView<AppUser> users = (TableView<AppUser>) loader.getNamespace().get("table");
            // Selecting ana is what fills the permissions rows for her; if she is not listed
            // nothing is selected, and get(0) below can throw.
            users.getItems().stream().filter(u -> u.username().equals("ana")).findFirst()
                    .ifPresent(users.getSelectionModel()::select);
            TableView<PermissionRow> rows = (TableView<PermissionRow>) loader.getNamespace().get("permissionsTable");
            TableColumn<PermissionRow, Boolean> granted =
                    (TableColumn<PermissionRow, Boolean>) loader.getNamespace().get("permissionGrantedColumn");
            PermissionRow row = rows.getItems().get(0);
            ((BooleanProperty) granted.getCellValueFactory()
                    .call(new TableColumn.CellDataFeatures<>(rows, granted, row))).set(true);
            // A second factory call stands for a cell being rebuilt. It returns true only if the
            // earlier set reached something the row keeps.
            return granted.getCellValueFactory().call(new TableColumn.CellDataFeatures<>(rows, granted, row)).getValue();
        });

        assertTrue(checkedAgain);
    }
}
