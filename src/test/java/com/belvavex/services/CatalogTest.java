/*
 * Checks two catalog paths on a fresh home logged in as admin. First, saved categories and
 * customers come back from their services' searches. Second, changing a seeded unit's abbreviation
 * survives running DatabaseInitializer.initialize again without leaving a second unit of that
 * name.
 */
package com.belvavex.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvavex.TestSupport;
import com.belvavex.database.DatabaseInitializer;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Category;
import com.belvavex.models.Customer;
import com.belvavex.models.Unit;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class CatalogTest {
    @Test
    void savedCategoryAndCustomerAreFoundAgain() {
        TestSupport.freshHomeAsAdmin();
        CategoryService categories = new CategoryService();
        categories.save(new Category(0, "Bebidas", "#2563EB", "box", true));
        // A partial lowercase term, beb, finds Bebidas, so the search is partial and ignores case.
        assertTrue(categories.search("beb").stream().anyMatch(c -> c.name().equals("Bebidas")));

        CustomerService customers = new CustomerService();
        customers.save(customer("Maria", "Lopez"));
        // Maria Lo spans the first name and the start of the last name, so the search matches
        // across both names.
        assertTrue(customers.search("Maria Lo").stream().anyMatch(c -> c.lastName().equals("Lopez")));
        // searchForSale finds the customer by the last name written in lowercase.
        assertTrue(customers.searchForSale("lopez").stream().anyMatch(c -> c.firstName().equals("Maria")));

        // A first name that is a single space counts as missing and is refused.
        assertThrows(ValidationException.class, () -> customers.save(customer(" ", "Sin nombre")));
    }

    @Test
    void editedUnitAbbreviationDoesNotStopTheNextStart() {
        TestSupport.freshHomeAsAdmin();
        UnitService units = new UnitService();
        Unit pieza = units.search("Pieza").get(0);
        units.save(new Unit(pieza.id(), pieza.name(), "PZ", pieza.conversionGroup(), pieza.factorToBase(), true));
        // Startup runs again over the same database; the seeded Pieza, now abbreviated PZ, must
        // not be inserted a second time.
        DatabaseInitializer.initialize();
        assertEquals(1, units.search("Pieza").size());
    }

    private Customer customer(String firstName, String lastName) {
        // Every field apart from the two names is fixed, so only the names differ between calls.
        return new Customer(0, firstName, lastName, "", "", "5551234567", "", "", "", null, BigDecimal.ZERO,
                null, null, "", true);
    }
}
