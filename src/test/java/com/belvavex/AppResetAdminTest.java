/*
 * Checks that the --reset-admin command restores the seeded admin after its password was changed
 * and the account was locked and deactivated. The command must print exactly three lines.
 * Afterwards a login with the initial password must work and must require a password change.
 */
package com.belvavex;

import com.belvavex.config.AppConfig;
import com.belvavex.dto.LoginResult;
import com.belvavex.repositories.UserRepository;
import com.belvavex.services.AuthService;
import com.belvavex.session.SessionManager;
import com.belvavex.utils.PasswordHasher;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AppResetAdminTest {
    @Test
    void resetAdminRestoresTheInitialPassword() {
        TestSupport.freshHome();
        UserRepository users = new UserRepository();
        long adminId = users.findByUsername(AppConfig.INITIAL_ADMIN_USERNAME).orElseThrow().id();
        users.updatePassword(adminId, PasswordHasher.hash("OtraClave99*"));
        users.lock(adminId);
        users.setActive(adminId, false);

        // System.out is swapped for a buffer to capture the command's output and is put back in
        // finally, even if main throws.
        PrintStream original = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            App.main(new String[]{"--reset-admin"});
        } finally {
            System.setOut(original);
        }

        // The trailing empty string makes the joined text end with a line separator, as the last
        // printed line does.
        assertEquals(String.join(System.lineSeparator(), "Administrador reseteado.", "Usuario: admin", "Contrasena: Admin123*", ""),
            out.toString(StandardCharsets.UTF_8));
        SessionManager.clear();
        LoginResult result = new AuthService().login("admin", "Admin123*");
        assertTrue(result.mustChangePassword());
    }
}
