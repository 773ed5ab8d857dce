package com.belvavex.services;

import java.util.List;

/**
 * Decides which modules of the main menu the logged-in user may open. The dashboard is not
 * listed: the main window always offers it.
 */
public class NavigationService {
    // Each module key of the main window with the seeded permission that opens it.
    private static final List<MenuItem> MENU = List.of(
            new MenuItem("pos", "pos.use"),
            new MenuItem("products", "products.view"),
            new MenuItem("inventory", "inventory.manage"),
            new MenuItem("cash", "cash.own"),
            new MenuItem("categories", "categories.manage"),
            new MenuItem("units", "units.manage"),
            new MenuItem("customers", "customers.manage"),
            new MenuItem("suppliers", "suppliers.manage"),
            new MenuItem("purchases", "purchases.manage"),
            // Cancellations and returns open with sales.view; their screens ask a supervisor for
            // the operation itself when the user lacks the right.
            new MenuItem("sales", "sales.view"),
            new MenuItem("cancellations", "sales.view"),
            new MenuItem("returns", "sales.view"),
            new MenuItem("cash-cuts", "cash.manage"),
            new MenuItem("reports", "reports.view"),
            new MenuItem("users", "users.manage"),
            // Empleados opens the same users screen, whose every call needs users.manage.
            new MenuItem("employees", "users.manage"),
            new MenuItem("settings", "settings.manage"),
            new MenuItem("backups", "backups.manage"),
            new MenuItem("audit", "audit.view"));

    private final PermissionService permissions = new PermissionService();

    /**
     * With nobody logged in the list is empty.
     */
    public List<MenuItem> allowedMenu() {
        // The MENU order is kept. Each call checks the current session, so the result changes with
        // login and logout and belongs to one user only.
        return MENU.stream().filter(item -> permissions.has(item.permissionCode())).toList();
    }

    /**
     * moduleKey must match the key the main window uses for that module. permissionCode is checked
     * through PermissionService.has.
     */
    public record MenuItem(String moduleKey, String permissionCode) {
    }
}
