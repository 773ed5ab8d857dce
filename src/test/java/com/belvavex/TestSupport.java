package com.belvavex;

import com.belvavex.config.AppConfig;
import com.belvavex.database.DatabaseInitializer;
import com.belvavex.services.AuthService;
import com.belvavex.session.SessionManager;

import java.nio.file.Path;
import java.util.UUID;

/**
 * Gives each test its own data folder under the one that the build sets
 * (-Duniversal.sale.home), never the user's.
 */
public final class TestSupport {
    private static final String BASE = System.getProperty("universal.sale.home", "target/test-home");

    private TestSupport() {
    }

    /** A fresh, initialised data folder with nobody logged in. */
    public static Path freshHome() {
        SessionManager.clear();
        Path home = Path.of(BASE, UUID.randomUUID().toString()).toAbsolutePath();
        System.setProperty("universal.sale.home", home.toString());
        DatabaseInitializer.initialize();
        return home;
    }

    /** A fresh data folder with the seeded admin logged in. */
    public static void freshHomeAsAdmin() {
        freshHome();
        new AuthService().login(AppConfig.INITIAL_ADMIN_USERNAME, AppConfig.INITIAL_ADMIN_PASSWORD);
    }
}
