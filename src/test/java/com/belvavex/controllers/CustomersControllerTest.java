/*
 * Saves one customer with a credit limit of 500.00 and raises that customer's balance directly
 * through the repository. It then loads the customers view and calls the controller's private
 * registerPayment twice by reflection, with 40 each time. The test checks that both payments reach
 * the payments table and that the stored balance fell by 80.
 */
package com.belvavex.controllers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvavex.TestSupport;
import com.belvavex.database.Database;
import com.belvavex.models.Customer;
import com.belvavex.repositories.CustomerRepository;
import com.belvavex.services.CustomerService;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Connection;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.Test;

/**
 * Drives the real customers view with its controller (needs a display: Xvfb).
 */
class CustomersControllerTest {
    @Test
    void paymentsShowInHistoryOnceRegistered() throws Exception {
        TestSupport.freshHomeAsAdmin();
        new CustomerService().save(new Customer(0, "Ana", "Ruiz", null, null, null, null, null, null,
                new BigDecimal("500.00"), BigDecimal.ZERO, null, null, null, true));
        long id = new CustomerService().search("Ana").get(0).id();
        try (Connection c = Database.getConnection()) {
            // The end balance is 70.00 after two payments of 40, so this call must have set
            // 150.00, which means the amount given here is in hundredths.
            new CustomerRepository().adjustBalance(c, id, 15000);
        }

        TableView<?> payments = TestSupport.onFx(() -> {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/customers.fxml"));
            loader.load();
            ((TableView<?>) loader.getNamespace().get("table")).getSelectionModel().select(0);
            // registerPayment is private and takes no arguments, so it is looked up by name and
            // opened with setAccessible before invoke.
            Method register = CustomersController.class.getDeclaredMethod("registerPayment");
            register.setAccessible(true);
            // The second payment needs the customer still selected after the first.
            for (int i = 0; i < 2; i++) {
                ((TextField) loader.getNamespace().get("paymentAmountField")).setText("40");
                register.invoke(loader.getController());
            }
            return (TableView<?>) loader.getNamespace().get("paymentsTable");
        });

        // One row per call; the second row proves the second call still found a selected customer.
        assertEquals(2, payments.getItems().size());
        assertEquals(new BigDecimal("70.00"), new CustomerRepository().findById(id).balance());
    }
}
