/*
 * Drives user administration: a searchable user table, a form for creating and editing users, and
 * a per-user table of extra permissions on top of the role. The permission catalogue loads once in
 * initialize. Selecting a user loads that user's granted codes into currentOverrides, and each
 * checkbox in the permissions table grants or revokes through UserAdminService the moment it is
 * toggled. Create uses the form whether or not a user is selected, while update, resetPassword,
 * activation and locking apply to the selected user. printUsers turns the listed users into a
 * print preview.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.models.AppUser;
import com.belvavex.models.PermissionRow;
import com.belvavex.services.TicketService;
import com.belvavex.services.UserAdminService;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class UsersController {
    private final UserAdminService service = new UserAdminService();
    private final TicketService ticketService = new TicketService();
    /**
     * User shown in the form, or null when the form is for a new user; the permission checkbox
     * listeners also write to this user.
     */
    private AppUser selected;
    /**
     * Full permission catalogue, offered as rows for every selected user; it is an empty list when
     * loading failed.
     */
    private List<PermissionRow> allPermissions;
    /**
     * Codes the selected user holds beyond the role. It is replaced on each selection, and every
     * checkbox cell reads it for its starting state.
     */
    private Set<String> currentOverrides;

    @FXML private TextField searchField;
    @FXML private TextField usernameField;
    @FXML private TextField fullNameField;
    @FXML private PasswordField passwordField;
    @FXML private ComboBox<String> roleCombo;
    @FXML private Label messageLabel;
    @FXML private Label editingLabel;
    @FXML private TableView<AppUser> table;
    @FXML private TableColumn<AppUser, String> usernameColumn;
    @FXML private TableColumn<AppUser, String> nameColumn;
    @FXML private TableColumn<AppUser, String> roleColumn;
    @FXML private TableColumn<AppUser, Boolean> activeColumn;
    @FXML private TableColumn<AppUser, Boolean> lockedColumn;

    @FXML private TableView<PermissionRow> permissionsTable;
    @FXML private TableColumn<PermissionRow, String> permissionModuleColumn;
    @FXML private TableColumn<PermissionRow, String> permissionDescriptionColumn;
    @FXML private TableColumn<PermissionRow, Boolean> permissionGrantedColumn;
    @FXML private Label permissionsMessageLabel;

    @FXML
    public void initialize() {
        roleCombo.setItems(FXCollections.observableArrayList("ADMINISTRADOR", "EMPLEADO"));
        // New users default to EMPLEADO, and selectUser(null) restores this default.
        roleCombo.getSelectionModel().select("EMPLEADO");
        usernameColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().username()));
        nameColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().fullName()));
        roleColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().roleName()));
        activeColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleBooleanProperty(c.getValue().active()));
        lockedColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleBooleanProperty(c.getValue().locked()));
        table.getSelectionModel().selectedItemProperty().addListener((o, old, value) -> selectUser(value));

        permissionModuleColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().module()));
        permissionDescriptionColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleStringProperty(c.getValue().description()));
        // Only the cell factory is set here. The value factory is installed per user in
        // selectUser, because each checkbox must reflect that user's codes.
        permissionGrantedColumn.setCellFactory(javafx.scene.control.cell.CheckBoxTableCell.forTableColumn(permissionGrantedColumn));
        try {
            // If permissions fail to load, the permissions table is empty for every user and the
            // reason is shown.
            allPermissions = service.listPermissions();
        } catch (AppException ex) {
            allPermissions = List.of();
            messageLabel.setText(ex.getMessage());
        }

        refresh();
    }

    @FXML private void refresh() { table.setItems(FXCollections.observableArrayList(service.search(searchField.getText()))); }

    @FXML
    private void printUsers() {
        List<String> lines = new ArrayList<>();
        // Lines follow the table's current items, so an active search also limits what is printed.
        for (AppUser user : table.getItems()) {
            // Example: an inactive, locked user gives "username - full name (role) [INACTIVO]
            // [BLOQUEADO]", and an active, unlocked user gets no suffix.
            String flags = (user.active() ? "" : " [INACTIVO]") + (user.locked() ? " [BLOQUEADO]" : "");
            lines.add(user.username() + " - " + user.fullName() + " (" + user.roleName() + ")" + flags);
        }
        List<String> content = ticketService.documentLines("LISTA DE USUARIOS", lines);
        PrintPreviewController.open("Lista de usuarios", content, false, "usuarios");
    }

    @FXML
    private void create() {
        try {
            // create does not consult selected; it submits whatever the form holds, and the table
            // reloads only on success.
            service.create(usernameField.getText(), fullNameField.getText(), passwordField.getText(), roleCombo.getValue());
            refresh(); messageLabel.setText("Usuario creado.");
        } catch (AppException ex) { messageLabel.setText(ex.getMessage()); }
    }

    @FXML
    private void update() {
        if (selected == null) { messageLabel.setText("Selecciona un usuario de la tabla para editarlo."); return; }
        try {
            // Only full name and role are sent. The username is fixed while editing, and
            // passwordField belongs to resetPassword.
            service.update(selected, fullNameField.getText(), roleCombo.getValue());
            refresh(); messageLabel.setText("Usuario actualizado.");
        } catch (AppException ex) { messageLabel.setText(ex.getMessage()); }
    }

    @FXML
    private void resetPassword() {
        if (selected == null) { messageLabel.setText("Selecciona un usuario de la tabla para restablecer su contrasena."); return; }
        try {
            service.resetPassword(selected, passwordField.getText());
            // The field is cleared only after the service accepts the password; on failure the
            // text stays for correction.
            passwordField.clear();
            messageLabel.setText("Contrasena restablecida. El usuario debera cambiarla en su siguiente inicio de sesion.");
        } catch (AppException ex) { messageLabel.setText(ex.getMessage()); }
    }

    @FXML private void newUser() {
        // Clearing the selection fires the listener only when a row was selected, so
        // selectUser(null) is also called directly to reset the form in every case.
        table.getSelectionModel().clearSelection();
        selectUser(null);
        messageLabel.setText("");
    }
    /**
     * Activation errors appear in messageLabel, and the table reloads only after a successful
     * change.
     */
    @FXML private void deactivate() { try { if (selected != null) { service.setActive(selected, false); refresh(); } } catch (AppException ex) { messageLabel.setText(ex.getMessage()); } }
    @FXML private void reactivate() { try { if (selected != null) { service.setActive(selected, true); refresh(); } } catch (AppException ex) { messageLabel.setText(ex.getMessage()); } }
    @FXML private void lock() { if (selected != null) { service.lock(selected); refresh(); } }
    @FXML private void unlock() { if (selected != null) { service.unlock(selected); refresh(); } }

    private void selectUser(AppUser user) {
        selected = user;
        if (user == null) {
            // With no user, the username field opens for a new name and the permissions table is
            // emptied, since nobody is there to grant to.
            usernameField.clear(); usernameField.setDisable(false);
            fullNameField.clear(); roleCombo.getSelectionModel().select("EMPLEADO");
            passwordField.clear();
            editingLabel.setText("Sin usuario seleccionado: se creara uno nuevo con estos datos.");
            permissionsTable.setItems(FXCollections.observableArrayList());
        } else {
            // The username is disabled while editing because update never sends it.
            usernameField.setText(user.username()); usernameField.setDisable(true);
            fullNameField.setText(user.fullName()); roleCombo.getSelectionModel().select(user.roleName());
            passwordField.clear();
            editingLabel.setText("Editando a " + user.fullName() + " (" + user.username()
                    + "). \"Guardar cambios\" actualiza nombre/rol; \"Restablecer contrasena\" usa el campo de contrasena de arriba.");

            try {
                // Loaded before the value factory below reads it. If this call fails, the table's
                // rows and value factory are not replaced and only the error is shown.
                currentOverrides = service.userPermissionCodes(user);
                // A fresh property is built per cell, so each checkbox starts from
                // currentOverrides; replacing the factory on each selection binds the cells to
                // this user's codes.
                permissionGrantedColumn.setCellValueFactory(c -> {
                    PermissionRow row = c.getValue();
                    javafx.beans.property.SimpleBooleanProperty property =
                            new javafx.beans.property.SimpleBooleanProperty(currentOverrides.contains(row.code()));
                    // Runs when the checkbox changes the property: the row's code is granted or
                    // revoked for selected at once, with no separate save step.
                    property.addListener((obs, old, granted) -> {
                        try {
                            if (granted) service.grantPermission(selected, row.code());
                            else service.revokePermission(selected, row.code());
                            // Rebuilt cells read currentOverrides, so it follows each change.
                            if (granted) currentOverrides.add(row.code());
                            else currentOverrides.remove(row.code());
                            permissionsMessageLabel.setText("Permisos actualizados.");
                        } catch (AppException ex) {
                            permissionsMessageLabel.setText(ex.getMessage());
                        }
                    });
                    return property;
                });
                // Setting the items after installing the new value factory makes every row read
                // this user's codes.
                permissionsTable.setItems(FXCollections.observableArrayList(allPermissions));
                permissionsMessageLabel.setText("Permisos adicionales para " + user.fullName() + " (ademas de los que ya da su rol " + user.roleName() + ").");
            } catch (AppException ex) {
                permissionsMessageLabel.setText(ex.getMessage());
            }
        }
    }
}
