/*
 * Checks permission codes against the session user. has answers false when there is no current
 * user, while require leaves the no-user case to SessionManager.requireUser and throws
 * PermissionException when the user lacks the code.
 */
package com.belvavex.services;

import com.belvavex.exceptions.PermissionException;
import com.belvavex.models.User;
import com.belvavex.session.SessionManager;

public class PermissionService {
    public boolean has(String permissionCode) {
        return SessionManager.currentUser().map(user -> user.hasPermission(permissionCode)).orElse(false);
    }

    public void require(String permissionCode) {
        User user = SessionManager.requireUser();
        if (!user.hasPermission(permissionCode)) {
            throw new PermissionException("No tienes permiso para ejecutar esta operacion.");
        }
    }
}
