/*
 * Sets up the shared "BelvaVex" logger to write to a rotating log file and sends uncaught thread
 * exceptions into it at SEVERE level. configure must run before log output reaches the file, and
 * each further call attaches another file handler.
 */
package com.belvavex.utils;

import com.belvavex.config.AppConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public final class ExceptionHandler {
    private static final Logger LOGGER = Logger.getLogger("BelvaVex");

    private ExceptionHandler() {
    }

    public static void configure() {
        try {
            Files.createDirectories(AppConfig.logPath().getParent());
            // Rotates across up to 5 files of about 1,000,000 bytes each, and appends to existing
            // files instead of truncating them.
            FileHandler handler = new FileHandler(AppConfig.logPath().toString(), 1_000_000, 5, true);
            handler.setFormatter(new SimpleFormatter());
            LOGGER.addHandler(handler);
            // Keeps records from also reaching the parent loggers' handlers, such as the console.
            LOGGER.setUseParentHandlers(false);
            Thread.setDefaultUncaughtExceptionHandler(defaultHandler());
        } catch (IOException e) {
            throw new IllegalStateException("No se pudo configurar el log.", e);
        }
    }

    public static Logger logger() {
        return LOGGER;
    }

    public static void log(Throwable throwable) {
        LOGGER.log(Level.SEVERE, throwable.getMessage(), throwable);
    }

    private static Thread.UncaughtExceptionHandler defaultHandler() {
        return (thread, throwable) -> log(throwable);
    }
}
