package com.belvavex;

import com.belvavex.config.AppConfig;
import com.belvavex.database.DatabaseInitializer;
import com.belvavex.services.AuthService;
import com.belvavex.session.SessionManager;

import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;

/**
 * Gives each test its own data folder under the one that the build sets
 * (-Duniversal.sale.home), never the user's.
 */
public final class TestSupport {
    /**
     * Read once at class load, before freshHome overwrites the property, so every fresh home stays
     * under the build's folder.
     */
    private static final String BASE = System.getProperty("universal.sale.home", "target/test-home");

    private TestSupport() {
    }

    /** A fresh, initialised data folder with nobody logged in. */
    public static Path freshHome() {
        SessionManager.clear();
        Path home = Path.of(BASE, UUID.randomUUID().toString()).toAbsolutePath();
        // Set before initialize so that the database is created in the new folder.
        System.setProperty("universal.sale.home", home.toString());
        DatabaseInitializer.initialize();
        return home;
    }

    /** A fresh data folder with the seeded admin logged in. */
    public static void freshHomeAsAdmin() {
        freshHome();
        new AuthService().login(AppConfig.INITIAL_ADMIN_USERNAME, AppConfig.INITIAL_ADMIN_PASSWORD);
    }

    /** Runs work on the FX thread, starting the toolkit first if needed (needs a display: Xvfb). */
    public static <T> T onFx(Callable<T> work) throws Exception {
        try {
            Platform.startup(() -> { });
            // Keeps the toolkit running after the last window closes, so later tests can reuse it.
            Platform.setImplicitExit(false);
        } catch (IllegalStateException alreadyStarted) {
            // The toolkit runs already.
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(work.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Waits at most 30 seconds. A hang fails with TimeoutException, and an exception from work
        // arrives wrapped in ExecutionException.
        return result.get(30, TimeUnit.SECONDS);
    }
}
