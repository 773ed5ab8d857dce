/*
 * Runs one case per view name. Each case builds the view from /fxml/<name>.fxml with an FXMLLoader
 * inside TestSupport.onFx and takes the controller the loader made. It then goes over that
 * controller's own declared fields to find the ones marked @FXML. The setup step runs once for the
 * class, so every view shares the same admin login and the same open till.
 */
package com.belvavex;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.belvavex.services.CashService;

import java.lang.reflect.Field;
import java.math.BigDecimal;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Loads every view with its controller, as the program does, logged in as the admin with an open
 * cash session, and checks that each @FXML field of the controller was injected. Needs a display
 * (Xvfb).
 */
class ViewsTest {
    @BeforeAll
    static void loggedInWithOpenCash() {
        TestSupport.freshHomeAsAdmin();
        // Opened once with 500.00; @BeforeAll does not run again between cases, so all the views
        // see this one session.
        new CashService().open(new BigDecimal("500.00"));
    }

    @ParameterizedTest
    @ValueSource(strings = {"activation", "audit", "backups", "cancellations", "cash-cuts",
            "cash-session-sales-dialog", "cash", "categories", "change-password", "customer-search-dialog",
            "customers", "inventory", "license-manager", "login", "main", "open-cash-dialog", "payment-dialog",
            "pos", "print-preview", "product-search-dialog", "products", "purchases", "reports", "returns",
            "sales", "settings", "supervisor-auth-dialog", "suppliers", "suspended-sales-dialog", "units", "users"})
    void viewLoadsWithEveryField(String name) throws Exception {
        Object controller = TestSupport.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/" + name + ".fxml"));
            loader.load();
            return loader.getController();
        });
        // A view without a controller gives null here, and the loop below would then stop with a
        // NullPointerException instead of this message.
        assertNotNull(controller, name + " has no controller");
        // getDeclaredFields lists only the controller's own class, so @FXML fields inherited from
        // a superclass are not checked.
        for (Field field : controller.getClass().getDeclaredFields()) {
            if (field.isAnnotationPresent(FXML.class)) {
                // Injected fields may be private, and get would then throw IllegalAccessException
                // without this call.
                field.setAccessible(true);
                assertNotNull(field.get(controller), name + ": missing fx:id " + field.getName());
            }
        }
    }
}
