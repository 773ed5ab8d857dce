/*
 * Loads the products view and drives its private controller methods by name through call, while
 * field reads the form's text fields by fx:id. The test saves a product and deactivates it through
 * the service. It then refreshes, selects and reactivates the product, changes its code and saves
 * again. At the end it checks that the catalog still holds a single product.
 */
package com.belvavex.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvavex.TestSupport;
import com.belvavex.services.ProductService;

import java.lang.reflect.Method;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * Drives the real products view with its controller (needs a display: Xvfb).
 */
class ProductsControllerTest {
    @Test
    void saveAfterReactivatingDoesNotAddTheProductAgain() throws Exception {
        TestSupport.freshHomeAsAdmin();
        ProductService products = new ProductService();
        FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/products.fxml"));
        TestSupport.onFx(() -> {
            loader.load();
            field(loader, "internalCodeField").setText("P-1");
            field(loader, "nameField").setText("Agua");
            field(loader, "salePriceField").setText("10");
            call(loader, "save");
            // An empty search is taken to list the product just saved as its first result.
            products.setActive(products.search("").get(0), false);
            call(loader, "refresh");
            ((TableView<?>) loader.getNamespace().get("productsTable")).getSelectionModel().select(0);
            // After reactivate, the second save must update the same product. A new insert with
            // code P-2 would make the count below 2.
            call(loader, "reactivate");
            field(loader, "internalCodeField").setText("P-2");
            call(loader, "save");
            return null;
        });

        assertEquals(1, products.search("").size());
    }

    private static TextField field(FXMLLoader loader, String id) {
        return (TextField) loader.getNamespace().get(id);
    }

    private static void call(FXMLLoader loader, String name) throws Exception {
        // Finds only no-argument methods declared on ProductsController itself, private ones
        // included.
        Method method = ProductsController.class.getDeclaredMethod(name);
        method.setAccessible(true);
        method.invoke(loader.getController());
    }
}
