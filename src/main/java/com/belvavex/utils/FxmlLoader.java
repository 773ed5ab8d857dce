/*
 * Loads an FXML view from the classpath into a JavaFX node tree, logging any failure and
 * rethrowing it as IllegalStateException.
 */
package com.belvavex.utils;

import java.net.URL;

import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;

public final class FxmlLoader {
    private FxmlLoader() {
    }

    public static Parent load(String path) {
        try {
            // A path without a leading slash resolves against this class's package, and the
            // missing-resource exception below is caught, logged and wrapped like any other.
            URL resource = FxmlLoader.class.getResource(path);
            if (resource == null) {
                throw new IllegalArgumentException("No existe el archivo FXML: " + path);
            }
            FXMLLoader loader = new FXMLLoader(resource);
            return loader.load();
        } catch (Exception e) {
            ExceptionHandler.log(e);
            throw new IllegalStateException("No se pudo cargar la vista " + path, e);
        }
    }
}
