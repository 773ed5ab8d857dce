/*
 * Handles login, own password change, supervisor authorization and logout, using UserRepository
 * and the shared SessionManager. Each login outcome is written to the login-attempt log, and most
 * outcomes also go to the audit log. Failures are thrown as a ValidationException that carries one
 * message. A wrong password raises the stored failure count and sets a timed lock once the count
 * reaches the limit, while a successful login clears both and starts the session.
 */
package com.belvavex.services;

import com.belvavex.dto.LoginResult;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.User;
import com.belvavex.repositories.LoginAttemptRepository;
import com.belvavex.repositories.UserRepository;
import com.belvavex.session.SessionManager;
import com.belvavex.utils.PasswordHasher;
import com.belvavex.validators.UserValidator;

import java.time.LocalDateTime;
import java.util.List;

public class AuthService {
    /**
     * The failure count at which a wrong password also sets a lock, so the fifth consecutive
     * failure locks the account.
     */
    private static final int MAX_FAILED_ATTEMPTS = 5;
    private static final int LOCK_MINUTES = 10;

    private final UserRepository userRepository = new UserRepository();
    private final LoginAttemptRepository attemptRepository = new LoginAttemptRepository();
    private final AuditService auditService = new AuditService();

    public LoginResult login(String username, String password) {
        UserValidator.validateLogin(username, password);
        // failed runs only when no user matches, and it records the attempt and the audit entry
        // while it builds the exception.
        User user = userRepository.findByUsername(username.trim())
            .orElseThrow(() -> failed(username,
                "Usuario o contrasena incorrectos."));
        LocalDateTime now = LocalDateTime.now();
        if (!user.active()) {
            attemptRepository.save(username, false, "Usuario inactivo.");
            auditService.logAnonymous("LOGIN_FAILED", "Seguridad",
                "Intento con usuario inactivo: " + username, "ERROR");
            throw new ValidationException(List.of("El usuario esta inactivo."));
        }
        // A locked attempt goes to the attempt log but not to the audit log, and it does not raise
        // the failure count.
        if (user.isLocked(now)) {
            attemptRepository.save(username, false, "Usuario bloqueado temporalmente.");
            throw new ValidationException(List.of("Usuario bloqueado hasta " + user.lockedUntil() + "."));
        }
        if (!PasswordHasher.verify(password, user.passwordHash())) {
            // Example: a stored count of 4 plus this failure gives 5, which reaches
            // MAX_FAILED_ATTEMPTS, so the lock ends 10 minutes after now. Only success, a password
            // change or unlock resets the count, so once the lock expires the next failure gives 6
            // and locks again at once.
            int attempts = user.failedAttempts() + 1;
            LocalDateTime lockUntil = attempts >= MAX_FAILED_ATTEMPTS ? now.plusMinutes(LOCK_MINUTES) : null;
            userRepository.recordFailedLogin(user.id(), attempts, lockUntil);
            attemptRepository.save(username, false, "Credenciales invalidas.");
            auditService.logAnonymous("LOGIN_FAILED", "Seguridad",
                "Credenciales invalidas para: " + username, "ERROR");
            String message = attempts >= MAX_FAILED_ATTEMPTS
                ? "Demasiados intentos. Usuario bloqueado por 10 minutos."
                : "Usuario o contrasena incorrectos.";
            throw new ValidationException(List.of(message));
        }
        userRepository.recordSuccessfulLogin(user.id());
        // Reloads the user so the session holds the cleared counter and lock and the new
        // last-access time; the earlier copy is kept if the reload finds nothing.
        User refreshed = userRepository.findByUsername(username.trim()).orElse(user);
        SessionManager.start(refreshed);
        attemptRepository.save(username, true, "Acceso correcto.");
        // Logged after SessionManager.start so that AuditService picks up this user's id from the
        // session.
        auditService.log("LOGIN", "Seguridad", "users", String.valueOf(refreshed.id()),
            "Inicio de sesion.", "OK");
        return new LoginResult(refreshed, refreshed.mustChangePassword());
    }

    public void changeOwnPassword(String current, String next, String confirmation) {
        UserValidator.validatePasswordChange(current, next, confirmation);
        User user = SessionManager.requireUser();
        // Checks against the hash held in the session, which start refreshes after each login or
        // password change.
        if (!PasswordHasher.verify(current, user.passwordHash())) {
            throw new ValidationException(List.of("La contrasena actual no es correcta."));
        }
        userRepository.updatePassword(user.id(), PasswordHasher.hash(next));
        // Reloading and restarting the session put the new hash into it, so a later change
        // verifies against the new password; orElseThrow throws NoSuchElementException if the row
        // is gone.
        User refreshed = userRepository.findByUsername(user.username()).orElseThrow();
        SessionManager.start(refreshed);
        auditService.log("PASSWORD_CHANGED", "Seguridad", "users", String.valueOf(user.id()),
            "Cambio de contrasena.", "OK");
    }

    /**
     * Checks another user's credentials and permission without touching the current session or the
     * failure counters, and gives the same message for an unknown user and a wrong password. The
     * audit entry is stored under the session user, with the supervisor's id as the entity.
     */
    public User verifySupervisor(String username, String password, String requiredPermission) {
        if (username == null || username.isBlank() || password == null || password.isBlank()) {
            throw new ValidationException(List.of("Captura usuario y contrasena del supervisor."));
        }
        User supervisor = userRepository.findByUsername(username.trim())
            .orElseThrow(() -> new ValidationException(List.of("Usuario o contrasena incorrectos.")));
        if (!supervisor.active() || supervisor.isLocked(LocalDateTime.now())) {
            throw new ValidationException(List.of("El usuario supervisor no esta disponible."));
        }
        if (!PasswordHasher.verify(password, supervisor.passwordHash())) {
            throw new ValidationException(List.of("Usuario o contrasena incorrectos."));
        }
        if (!supervisor.hasPermission(requiredPermission)) {
            throw new ValidationException(List.of("El usuario no tiene permiso para autorizar esta operacion."));
        }
        auditService.log("SUPERVISOR_AUTH", "Seguridad", "users", String.valueOf(supervisor.id()),
            "Autorizacion de supervisor otorgada.", "OK");
        return supervisor;
    }

    public void logout() {
        // Logged before clear, while the session can still supply the user id.
        SessionManager.currentUser().ifPresent(user ->
            auditService.log("LOGOUT", "Seguridad", "users", String.valueOf(user.id()),
                "Cierre de sesion.", "OK"));
        SessionManager.clear();
    }

    private ValidationException failed(String username, String message) {
        attemptRepository.save(username, false, message);
        auditService.logAnonymous("LOGIN_FAILED", "Seguridad",
            "Intento con usuario inexistente: " + username, "ERROR");
        return new ValidationException(List.of(message));
    }
}
