/*
 * Holds the app's fixed constants and builds every storage path from one base folder. Each path
 * method recomputes its value from appDirectory on every call, so nothing is cached.
 * ensureApplicationDirectories creates the six folders these paths use, and should run before
 * anything reads or writes under them.
 */
package com.belvavex.config;

import java.nio.file.Files;
import java.nio.file.Path;

public final class AppConfig {
    public static final String APP_NAME = "Universal Sale";
    public static final String INITIAL_ADMIN_USERNAME = "admin";
    public static final String INITIAL_ADMIN_PASSWORD = "Admin123*";
    public static final String DATABASE_VERSION = "1.0.0";

    private AppConfig() {
    }

    /**
     * createDirectories does nothing when a folder already exists, so this is safe to repeat on
     * every start. A failure in any of the six is wrapped in an IllegalStateException, and folders
     * created before it are left in place.
     */
    public static void ensureApplicationDirectories() {
        try {
            Files.createDirectories(dataDirectory());
            Files.createDirectories(backupsDirectory());
            Files.createDirectories(logsDirectory());
            Files.createDirectories(imagesDirectory());
            Files.createDirectories(configDirectory());
            Files.createDirectories(ticketsDirectory());
        } catch (Exception e) {
            throw new IllegalStateException("No se pudieron crear las carpetas de Universal Sale.", e);
        }
    }

    /**
     * The system property universal.sale.home overrides the default of
     * <user.home>/AppData/Local/BelvaVex.
     */
    public static Path appDirectory() {
        return Path.of(System.getProperty("universal.sale.home",
                Path.of(System.getProperty("user.home"), "AppData", "Local", "BelvaVex").toString()));
    }

    public static Path dataDirectory() {
        return appDirectory().resolve("data");
    }

    public static Path databasePath() {
        return dataDirectory().resolve("universal_sale.db");
    }

    public static Path backupsDirectory() {
        return appDirectory().resolve("backups");
    }

    public static Path logsDirectory() {
        return appDirectory().resolve("logs");
    }

    public static Path imagesDirectory() {
        return appDirectory().resolve("images");
    }

    public static Path configDirectory() {
        return appDirectory().resolve("config");
    }

    public static Path ticketsDirectory() {
        return appDirectory().resolve("tickets");
    }

    public static Path installIdPath() {
        // Resolves to <appDirectory>/config/install.id. licensePath below sits in the same config
        // folder as license.dat.
        return configDirectory().resolve("install.id");
    }

    public static Path licensePath() {
        return configDirectory().resolve("license.dat");
    }

    public static Path logPath() {
        return logsDirectory().resolve("universal-sale.log");
    }

    public static String jdbcUrl() {
        // For example, with user.home /home/u and no override, this returns
        // jdbc:sqlite:/home/u/AppData/Local/BelvaVex/data/universal_sale.db.
        return "jdbc:sqlite:" + databasePath().toAbsolutePath();
    }
}
