/*
 * Checks that allowedMenu follows the permissions of whoever is logged in. It first checks the
 * admin, then logs the admin out and logs in a new EMPLEADO user who has one extra permission. The
 * same NavigationService object gives both menus, so it reads the current session on each call.
 */
package com.belvavex.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.belvavex.TestSupport;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class NavigationServiceTest {
    @Test
    void menuFollowsTheRolePermissions() {
        TestSupport.freshHomeAsAdmin();
        NavigationService navigation = new NavigationService();
        // The admin sees all nineteen module keys.
        assertEquals(Set.of("pos", "products", "inventory", "cash", "categories", "units", "customers", "suppliers",
                "purchases", "sales", "cancellations", "returns", "cash-cuts", "reports", "users", "employees",
                "settings", "backups", "audit"), keys(navigation));

        UserAdminService users = new UserAdminService();
        users.create("cajero", "Cajero Uno", "Temporal123*", "EMPLEADO");
        // Empleados opens the users screen, which needs users.manage: employees.manage alone
        // must not list it.
        users.grantPermission(users.search("cajero").get(0), "employees.manage");
        // The admin session is ended first, so the next menu reflects only cajero.
        new AuthService().logout();
        new AuthService().login("cajero", "Temporal123*");
        // EMPLEADO is seeded with pos.use, products.view, customers.manage, cash.own, sales.view
        // and tickets.reprint.
        assertEquals(Set.of("pos", "products", "cash", "customers", "sales", "cancellations", "returns"),
                keys(navigation));
    }

    private Set<String> keys(NavigationService navigation) {
        // Collecting to a set drops order and duplicates, so the assertions compare only which
        // keys appear.
        return navigation.allowedMenu().stream().map(NavigationService.MenuItem::moduleKey).collect(Collectors.toSet());
    }
}
