/*
 * Writes audit entries, attaching the logged-in user's id when a session exists, and returns
 * recent entries only to holders of audit.view.
 */
package com.belvavex.services;

import com.belvavex.models.AuditLog;
import com.belvavex.repositories.AuditRepository;
import com.belvavex.session.SessionManager;

import java.util.List;

public class AuditService {
    private final AuditRepository repository = new AuditRepository();

    public void log(String action, String module, String entity, String entityId,
                    String description, String result) {
        // With no active session the entry is stored with a null user id.
        Long userId = SessionManager.currentUser().map(u -> u.id()).orElse(null);
        repository.log(userId, action, module, entity, entityId, description, null, null, result);
    }

    public void logAnonymous(String action, String module, String description, String result) {
        // Stores no user, entity or entity id, which suits events such as failed logins.
        repository.log(null, action, module, null, null, description, null, null, result);
    }

    public List<AuditLog> latest() {
        new PermissionService().require("audit.view");
        return repository.latest();
    }
}
