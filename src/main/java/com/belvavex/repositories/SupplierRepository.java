/*
 * Reads and writes supplier rows in the suppliers table through JDBC, opening a fresh connection
 * from Database for each public call and closing it before returning. Reads go through search or
 * active, and map turns each row into a Supplier record. Writes go through save, which picks
 * insert or update from the id, and both of those use bind for the eight text columns. Blank text
 * is stored as NULL, and any SQLException is rethrown as DatabaseException with a user-facing
 * message.
 */
package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.Supplier;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class SupplierRepository {
    /**
     * Wraps the trimmed query in % on both sides and matches it against five columns. A null or
     * blank query becomes "%%", which matches any row where at least one of those columns is not
     * NULL. Active suppliers come first, then rows are ordered by legal name, capped at 250.
     */
    public List<Supplier> search(String query) {
        String filter = "%" + (query == null ? "" : query.trim()) + "%";
        String sql = """
                SELECT id, legal_name, business_name, rfc, contact_name, phone, email, address, notes, active
                FROM suppliers
                WHERE legal_name LIKE ? OR business_name LIKE ? OR contact_name LIKE ? OR phone LIKE ? OR email LIKE ?
                ORDER BY active DESC, legal_name LIMIT 250
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // The same pattern fills every placeholder, so the loop bound must equal the number of
            // ? in the WHERE clause.
            for (int i = 1; i <= 5; i++) ps.setString(i, filter);
            try (ResultSet rs = ps.executeQuery()) {
                List<Supplier> suppliers = new ArrayList<>();
                while (rs.next()) suppliers.add(map(rs));
                return suppliers;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar proveedores.", e);
        }
    }

    /**
     * Returns only rows with active = 1, with no text filter, sorted by legal name and capped at
     * 500.
     */
    public List<Supplier> active() {
        String sql = "SELECT id, legal_name, business_name, rfc, contact_name, phone, email, address, notes, active FROM suppliers WHERE active = 1 ORDER BY legal_name LIMIT 500";
        try (Connection c = Database.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            List<Supplier> suppliers = new ArrayList<>();
            while (rs.next()) suppliers.add(map(rs));
            return suppliers;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar proveedores activos.", e);
        }
    }

    public long save(Supplier supplier) {
        // An id of 0 marks a supplier not yet stored: it is inserted and the generated id is
        // returned. Any other id updates that row and returns the same id.
        return supplier.id() == 0 ? insert(supplier) : update(supplier);
    }

    /**
     * Stores the flag as 1 or 0 and stamps updated_at; an id that matches no row updates nothing
     * and raises no error.
     */
    public void setActive(long id, boolean active) {
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE suppliers SET active = ?, updated_at = ? WHERE id = ?")) {
            ps.setInt(1, active ? 1 : 0);
            ps.setString(2, LocalDateTime.now().toString());
            ps.setLong(3, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo cambiar el estado del proveedor.", e);
        }
    }

    /**
     * One timestamp is taken and used for both created_at and updated_at, so a new row starts with
     * the two equal.
     */
    private long insert(Supplier supplier) {
        String sql = "INSERT INTO suppliers(legal_name, business_name, rfc, contact_name, phone, email, address, notes, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String now = LocalDateTime.now().toString();
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(supplier, ps);
            ps.setString(9, now);
            ps.setString(10, now);
            ps.executeUpdate();
            // Reads the key produced by the insert so the caller learns the new supplier's id.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo guardar el proveedor.", e);
        }
    }

    private long update(Supplier supplier) {
        // bind fills placeholders 1 to 8, then 9 is updated_at and 10 is the id in WHERE;
        // created_at and active are left untouched.
        String sql = "UPDATE suppliers SET legal_name = ?, business_name = ?, rfc = ?, contact_name = ?, phone = ?, email = ?, address = ?, notes = ?, updated_at = ? WHERE id = ?";
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(supplier, ps);
            ps.setString(9, LocalDateTime.now().toString());
            ps.setLong(10, supplier.id());
            ps.executeUpdate();
            return supplier.id();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo actualizar el proveedor.", e);
        }
    }

    /**
     * Fills placeholders 1 to 8 in the column order shared by the INSERT and UPDATE statements, so
     * both SQL strings must keep these eight columns first and in this order.
     */
    private void bind(Supplier supplier, PreparedStatement ps) throws SQLException {
        ps.setString(1, trim(supplier.legalName()));
        ps.setString(2, trim(supplier.businessName()));
        ps.setString(3, trim(supplier.rfc()));
        ps.setString(4, trim(supplier.contactName()));
        ps.setString(5, trim(supplier.phone()));
        ps.setString(6, trim(supplier.email()));
        ps.setString(7, trim(supplier.address()));
        ps.setString(8, trim(supplier.notes()));
    }

    /**
     * Converts the integer active column to a boolean, where only 1 reads as true.
     */
    private Supplier map(ResultSet rs) throws SQLException {
        return new Supplier(
                rs.getLong("id"),
                rs.getString("legal_name"),
                rs.getString("business_name"),
                rs.getString("rfc"),
                rs.getString("contact_name"),
                rs.getString("phone"),
                rs.getString("email"),
                rs.getString("address"),
                rs.getString("notes"),
                rs.getInt("active") == 1);
    }

    /**
     * Returns null for null or whitespace-only input, otherwise the trimmed text. For example, "
     * abc " becomes "abc" and "   " becomes null, so empty form fields end up as NULL in the
     * table.
     */
    private String trim(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
