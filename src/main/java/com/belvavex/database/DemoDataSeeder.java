/*
 * Inserts demo data (one brand, one customer, one product) only when the system property
 * universal.sale.demo is true. seedIfEnabled takes a connection from Database and runs three
 * INSERT OR IGNORE statements through insert inside one transaction, then commits. Any
 * SQLException is rethrown as a DatabaseException.
 */
package com.belvavex.database;

import com.belvavex.exceptions.DatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;

public final class DemoDataSeeder {
    private DemoDataSeeder() {
    }

    public static void seedIfEnabled() {
        // Boolean.getBoolean reads a JVM system property. If it is unset or anything other than
        // "true" (case ignored), seeding is skipped.
        if (!Boolean.getBoolean("universal.sale.demo")) {
            return;
        }
        String now = LocalDateTime.now().toString();
        try (Connection c = Database.getConnection()) {
            // With auto-commit off, nothing is saved unless commit runs. OR IGNORE skips a row
            // that would break a constraint instead of aborting the statement.
            c.setAutoCommit(false);
            insert(c, "INSERT OR IGNORE INTO brands(name, created_at, updated_at) VALUES (?, ?, ?)", "Marca demo", now, now);
            insert(c, """
                    INSERT OR IGNORE INTO customers(first_name, last_name, phone, email, created_at, updated_at)
                    VALUES (?, ?, ?, ?, ?, ?)
                    """, "Cliente", "Mostrador", "5550000000", "cliente@demo.local", now, now);
            insert(c, """
                    INSERT OR IGNORE INTO products(internal_code, barcode, sku, name, description, category_id, unit_id, brand_id, purchase_price, sale_price, stock_quantity, min_stock, created_at, updated_at)
                    VALUES ('PRD-DEMO-001', '7500000000017', 'DEMO-001', 'Producto demo', 'Producto para pruebas locales', 1, 1, 1, 1000, 1500, 100000, 5000, ?, ?)
                    """, now, now);
            c.commit();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron insertar datos de demostracion.", e);
        }
    }

    /**
     * Binds each argument to placeholders 1..n in order, so the number of params must match the
     * placeholders in sql.
     */
    private static void insert(Connection c, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        }
    }
}
