package com.belvavex.services;

import com.belvavex.config.AppConfig;
import com.belvavex.database.DatabaseInitializer;
import com.belvavex.exceptions.AppException;
import com.belvavex.models.User;
import com.belvavex.repositories.UserRepository;
import com.belvavex.utils.PasswordHasher;

/**
 * Console maintenance tasks; they run before any window and without a logged-in user.
 */
public class MaintenanceService {
    private final UserRepository userRepository = new UserRepository();
    private final AuditService audit = new AuditService();

    /**
     * Creates the folders and the database when missing, then puts the admin account back to the
     * initial password: active, unlocked, no failed attempts and a forced change at next login.
     */
    public void resetInitialAdmin() {
        // The folders are created first because the database is created inside them.
        AppConfig.ensureApplicationDirectories();
        // Also seeds the admin user again if it no longer exists.
        DatabaseInitializer.initialize();
        User admin = userRepository.findByUsername(AppConfig.INITIAL_ADMIN_USERNAME)
            .orElseThrow(() -> new AppException("No existe el usuario administrador."));
        // resetPassword also clears the failed attempts and the lock and sets must_change_password.
        userRepository.resetPassword(admin.id(), PasswordHasher.hash(AppConfig.INITIAL_ADMIN_PASSWORD));
        // Reactivation is a separate step after the password reset, so a deactivated admin can log
        // in again.
        userRepository.setActive(admin.id(), true);
        // No user is logged in during console tasks, so the entry is logged without a user.
        audit.logAnonymous("RESET_ADMIN", "Seguridad", "Administrador reseteado desde consola.", "OK");
    }
}
