/*
 * Static helpers that open a modal JavaFX alert with no header text and wait until the user closes
 * it; confirm reports whether OK was pressed.
 */
package com.belvavex.utils;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

/**
 * Blocking message and confirmation dialogs.
 */
public final class DialogUtils {
    private DialogUtils() {
    }

    public static boolean confirm(String title, String text) {
        return show(Alert.AlertType.CONFIRMATION, title, text) == ButtonType.OK;
    }

    public static void info(String title, String text) {
        show(Alert.AlertType.INFORMATION, title, text);
    }

    public static void error(String title, String text) {
        show(Alert.AlertType.ERROR, title, text);
    }

    private static ButtonType show(Alert.AlertType type, String title, String text) {
        Alert alert = new Alert(type, text);
        alert.setTitle(title);
        alert.setHeaderText(null);
        // A dialog closed without pressing a button gives an empty result, which maps to CANCEL,
        // so confirm returns false.
        return alert.showAndWait().orElse(ButtonType.CANCEL);
    }
}
