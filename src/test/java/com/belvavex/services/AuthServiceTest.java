/*
 * Each case starts from TestSupport.freshHome and logs in as the initial admin through
 * AuthService. The cases check the refusal for a wrong password, the lock after repeated failures,
 * and the first login with the initial password. Refusals come as ValidationException, and the
 * cases match their messages either whole or by prefix.
 */
package com.belvavex.services;

import com.belvavex.TestSupport;
import com.belvavex.config.AppConfig;
import com.belvavex.dto.LoginResult;
import com.belvavex.exceptions.ValidationException;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuthServiceTest {
    private static final String ADMIN = AppConfig.INITIAL_ADMIN_USERNAME;

    @Test
    void wrongPasswordIsRefused() {
        TestSupport.freshHome();
        // The message does not tell whether the user or the password was wrong.
        ValidationException e = assertThrows(ValidationException.class,
            () -> new AuthService().login(ADMIN, "Incorrecta1*"));
        assertEquals("Usuario o contrasena incorrectos.", e.getMessage());
    }

    @Test
    void fifthWrongPasswordLocksTheAccount() {
        TestSupport.freshHome();
        AuthService auth = new AuthService();
        // Four failed tries, i from 1 to 4, each refused; the fifth try below is the one whose
        // message reports the lock.
        for (int i = 1; i < 5; i++) {
            assertThrows(ValidationException.class, () -> auth.login(ADMIN, "Incorrecta1*"));
        }
        ValidationException fifth = assertThrows(ValidationException.class, () -> auth.login(ADMIN, "Incorrecta1*"));
        assertTrue(fifth.getMessage().startsWith("Demasiados intentos"), fifth.getMessage());
        // Once locked, even the right password is refused, with a message of its own.
        ValidationException locked = assertThrows(ValidationException.class,
            () -> auth.login(ADMIN, AppConfig.INITIAL_ADMIN_PASSWORD));
        assertTrue(locked.getMessage().startsWith("Usuario bloqueado"), locked.getMessage());
    }

    @Test
    void initialPasswordLogsInAndAsksForAChange() {
        TestSupport.freshHome();
        LoginResult result = new AuthService().login(ADMIN, AppConfig.INITIAL_ADMIN_PASSWORD);
        assertEquals(ADMIN, result.user().username());
        // The initial password logs in, but the result flags that it must be changed.
        assertTrue(result.mustChangePassword());
    }
}
