/*
 * Administers application users for holders of users.manage: search, creation, edits, password
 * resets, activation, locking and per-user permission overrides. Every public method calls
 * PermissionService.require first, so an unauthorized caller stops before any validation or
 * repository call. Input checks throw a ValidationException that carries a single message.
 * UserRepository then persists the change, and most changes write an AuditService entry
 * afterwards.
 */
package com.belvavex.services;

import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.AppUser;
import com.belvavex.models.PermissionRow;
import com.belvavex.repositories.UserRepository;
import com.belvavex.session.SessionManager;
import com.belvavex.utils.PasswordHasher;

import java.util.List;
import java.util.Set;

public class UserAdminService {
    private final UserRepository repository;
    private final PermissionService permissions;
    private final AuditService audit;

    /**
     * Each instance creates its own repository, permission and audit objects.
     */
    public UserAdminService() {
        this.repository = new UserRepository();
        this.permissions = new PermissionService();
        this.audit = new AuditService();
    }

    public List<AppUser> search(String query) {
        permissions.require("users.manage");
        return repository.searchUsers(query);
    }

    /**
     * Checks run in order and the first failure is thrown, so the caller sees only one message at
     * a time. The username is neither trimmed nor checked for duplicates here.
     */
    public void create(String username, String fullName, String password, String roleName) {
        permissions.require("users.manage");
        if (username == null || username.isBlank()) {
            throw new ValidationException(List.of("El usuario es obligatorio."));
        }
        if (fullName == null || fullName.isBlank()) {
            throw new ValidationException(List.of("El nombre completo es obligatorio."));
        }
        // Only the length is checked, and the minimum is 8 characters. Unlike resetPassword, the
        // plain password is passed on here and UserRepository.createUser hashes it.
        if (password == null || password.length() < 8) {
            throw new ValidationException(List.of("La contrasena temporal debe tener al menos 8 caracteres."));
        }
        // The role must be exactly one of these two names, including case.
        if (!List.of("ADMINISTRADOR", "EMPLEADO").contains(roleName)) {
            throw new ValidationException(List.of("Selecciona un rol valido."));
        }
        long id = repository.createUser(username, fullName, password, roleName);
        audit.log("CREATE", "Usuarios", "users", String.valueOf(id), "Usuario creado: " + username, "OK");
    }

    /**
     * Changes only the full name and role. The username, password and active state are left as
     * they are, and the audit entry uses the existing username.
     */
    public void update(AppUser user, String fullName, String roleName) {
        permissions.require("users.manage");
        if (fullName == null || fullName.isBlank()) {
            throw new ValidationException(List.of("El nombre completo es obligatorio."));
        }
        if (!List.of("ADMINISTRADOR", "EMPLEADO").contains(roleName)) {
            throw new ValidationException(List.of("Selecciona un rol valido."));
        }
        repository.update(user.id(), fullName, roleName);
        audit.log("UPDATE", "Usuarios", "users", String.valueOf(user.id()), "Usuario actualizado: " + user.username(), "OK");
    }

    /**
     * The same 8-character minimum applies as in create, and the password is hashed here before it
     * reaches the repository.
     */
    public void resetPassword(AppUser user, String newPassword) {
        permissions.require("users.manage");
        if (newPassword == null || newPassword.length() < 8) {
            throw new ValidationException(List.of("La nueva contrasena temporal debe tener al menos 8 caracteres."));
        }
        repository.resetPassword(user.id(), PasswordHasher.hash(newPassword));
        audit.log("RESET_PASSWORD", "Usuarios", "users", String.valueOf(user.id()), "Contrasena restablecida por administrador.", "OK");
    }

    public void setActive(AppUser user, boolean active) {
        permissions.require("users.manage");
        // Compares against the logged-in user so that an administrator cannot deactivate their own
        // account. Reactivating oneself is still allowed.
        if (user.id() == SessionManager.requireUser().id() && !active) {
            throw new ValidationException(List.of("No puedes desactivar tu propio usuario."));
        }
        repository.setActive(user.id(), active);
        audit.log(active ? "REACTIVATE" : "DEACTIVATE", "Usuarios", "users", String.valueOf(user.id()),
                "Cambio de estado de usuario.", "OK");
    }

    /**
     * Neither lock nor unlock writes an audit entry, unlike the other changes in this class.
     */
    public void lock(AppUser user) {
        permissions.require("users.manage");
        repository.lock(user.id());
    }

    public void unlock(AppUser user) {
        permissions.require("users.manage");
        repository.unlock(user.id());
    }

    public List<PermissionRow> listPermissions() {
        permissions.require("users.manage");
        return repository.allPermissions();
    }

    /**
     * Returns only this user's override codes, not the permissions that come from the role.
     */
    public Set<String> userPermissionCodes(AppUser user) {
        permissions.require("users.manage");
        return repository.userOverrides(user.id());
    }

    /**
     * The permission code is recorded in the audit description, so grants and revokes can be
     * traced code by code.
     */
    public void grantPermission(AppUser user, String code) {
        permissions.require("users.manage");
        repository.grantOverride(user.id(), code);
        audit.log("GRANT_PERMISSION", "Usuarios", "users", String.valueOf(user.id()), "Permiso adicional otorgado: " + code, "OK");
    }

    public void revokePermission(AppUser user, String code) {
        permissions.require("users.manage");
        repository.revokeOverride(user.id(), code);
        audit.log("REVOKE_PERMISSION", "Usuarios", "users", String.valueOf(user.id()), "Permiso adicional retirado: " + code, "OK");
    }
}
