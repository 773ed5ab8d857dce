package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.Customer;
import com.belvavex.utils.MoneyUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Customer persistence. The balance is never written by save; it only moves through
 * adjustBalance, inside the transaction of the sale or payment that changes it.
 */
public class CustomerRepository {
    /**
     * map reads columns by name, so their order here does not matter, but every column map reads
     * must be listed.
     */
    private static final String COLUMNS = "id, first_name, last_name, business_name, rfc, phone, email, address, notes, credit_limit, balance, tax_regime, cfdi_use, fiscal_zip_code, active";

    /**
     * Matches the full name, business name, RFC, phone or email; inactive customers are included
     * after the active ones.
     */
    public List<Customer> search(String query) {
        return search(query, false);
    }

    /**
     * Same match as search, active customers only, for picking a customer in a sale.
     */
    public List<Customer> searchActive(String query) {
        return search(query, true);
    }

    public List<Customer> active() {
        // At most 500 active customers, ordered by name.
        String sql = "SELECT " + COLUMNS + " FROM customers WHERE active = 1 ORDER BY first_name, last_name LIMIT 500";
        try (Connection c = Database.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            List<Customer> customers = new ArrayList<>();
            while (rs.next()) customers.add(map(rs));
            return customers;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar clientes activos.", e);
        }
    }

    /**
     * Returns null when no customer has that id.
     */
    public Customer findById(long id) {
        // Opens its own connection and closes it, so it cannot see another connection's
        // uncommitted changes.
        try (Connection c = Database.getConnection()) {
            return findById(c, id);
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo consultar el cliente.", e);
        }
    }

    /**
     * Reads on the caller's connection, so it sees the caller's uncommitted changes. Returns null
     * when no customer has that id.
     */
    public Customer findById(Connection c, long id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT " + COLUMNS + " FROM customers WHERE id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }
        }
    }

    public long save(Customer customer) {
        // An id of 0 marks a customer that has not been stored yet.
        return customer.id() == 0 ? insert(customer) : update(customer);
    }

    public void setActive(long id, boolean active) {
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE customers SET active = ?, updated_at = ? WHERE id = ?")) {
            // Rows are never deleted here; the flag only keeps inactive customers out of
            // searchActive and active.
            ps.setInt(1, active ? 1 : 0);
            ps.setString(2, LocalDateTime.now().toString());
            ps.setLong(3, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo cambiar el estado del cliente.", e);
        }
    }

    /**
     * Adds deltaCents to the balance on the caller's connection: positive for credit sales,
     * negative for payments.
     */
    public void adjustBalance(Connection c, long id, long deltaCents) throws SQLException {
        // The sum is done in SQL, so it adds to the balance as stored on this connection rather
        // than to a value read earlier. An unknown id updates no row and raises no error.
        try (PreparedStatement ps = c.prepareStatement("UPDATE customers SET balance = balance + ?, updated_at = ? WHERE id = ?")) {
            ps.setLong(1, deltaCents);
            ps.setString(2, LocalDateTime.now().toString());
            ps.setLong(3, id);
            ps.executeUpdate();
        }
    }

    private List<Customer> search(String query, boolean onlyActive) {
        // A null or blank query becomes "%%", which returns every customer up to the limit. A % or
        // _ typed by the user acts as a wildcard.
        String filter = "%" + (query == null ? "" : query.trim()) + "%";
        // coalesce keeps a missing last name from turning the whole concatenation into NULL, which
        // would stop the name from ever matching.
        String sql = "SELECT " + COLUMNS + " FROM customers"
                + " WHERE (first_name || ' ' || coalesce(last_name, '') LIKE ? OR business_name LIKE ? OR rfc LIKE ? OR phone LIKE ? OR email LIKE ?)"
                + (onlyActive ? " AND active = 1" : "")
                + " ORDER BY active DESC, first_name, last_name LIMIT 250";
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // The same pattern is bound to all five LIKE placeholders.
            for (int i = 1; i <= 5; i++) ps.setString(i, filter);
            try (ResultSet rs = ps.executeQuery()) {
                List<Customer> customers = new ArrayList<>();
                while (rs.next()) customers.add(map(rs));
                return customers;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar clientes.", e);
        }
    }

    private long insert(Customer customer) {
        // New rows start with the table's default balance of zero.
        String sql = "INSERT INTO customers(first_name, last_name, business_name, rfc, phone, email, address, notes, credit_limit, tax_regime, cfdi_use, fiscal_zip_code, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        String now = LocalDateTime.now().toString();
        // RETURN_GENERATED_KEYS makes the new row id readable from getGeneratedKeys.
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(customer, ps);
            ps.setString(13, now);
            ps.setString(14, now);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // A successful insert yields exactly one generated key.
                keys.next();
                return keys.getLong(1);
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo guardar el cliente.", e);
        }
    }

    private long update(Customer customer) {
        // Leaves balance, active and created_at untouched: the balance moves only through
        // adjustBalance and the flag only through setActive.
        String sql = "UPDATE customers SET first_name = ?, last_name = ?, business_name = ?, rfc = ?, phone = ?, email = ?, address = ?, notes = ?, credit_limit = ?, tax_regime = ?, cfdi_use = ?, fiscal_zip_code = ?, updated_at = ? WHERE id = ?";
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(customer, ps);
            ps.setString(13, LocalDateTime.now().toString());
            ps.setLong(14, customer.id());
            // An id missing from the table updates no row, and that id is still returned.
            ps.executeUpdate();
            return customer.id();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo actualizar el cliente.", e);
        }
    }

    /**
     * Fills placeholders 1 to 12 in the column order shared by insert and update. A null credit
     * limit is stored as NULL, which means the customer has no credit.
     */
    private void bind(Customer customer, PreparedStatement ps) throws SQLException {
        // First name must not be null. Unlike the optional fields, it is never turned into NULL,
        // even when blank.
        ps.setString(1, customer.firstName().trim());
        ps.setString(2, trim(customer.lastName()));
        ps.setString(3, trim(customer.businessName()));
        ps.setString(4, trim(customer.rfc()));
        ps.setString(5, trim(customer.phone()));
        ps.setString(6, trim(customer.email()));
        ps.setString(7, trim(customer.address()));
        ps.setString(8, trim(customer.notes()));
        if (customer.creditLimit() == null) ps.setNull(9, Types.INTEGER);
        else ps.setLong(9, MoneyUtils.toCents(customer.creditLimit()));
        ps.setString(10, trim(customer.taxRegime()));
        ps.setString(11, trim(customer.cfdiUse()));
        ps.setString(12, trim(customer.fiscalZipCode()));
    }

    private Customer map(ResultSet rs) throws SQLException {
        // getObject tells a NULL credit limit apart from a limit of zero.
        Object creditLimit = rs.getObject("credit_limit");
        return new Customer(
                rs.getLong("id"),
                rs.getString("first_name"),
                rs.getString("last_name"),
                rs.getString("business_name"),
                rs.getString("rfc"),
                rs.getString("phone"),
                rs.getString("email"),
                rs.getString("address"),
                rs.getString("notes"),
                creditLimit == null ? null : MoneyUtils.fromCents(rs.getLong("credit_limit")),
                MoneyUtils.fromCents(rs.getLong("balance")),
                rs.getString("tax_regime"),
                rs.getString("cfdi_use"),
                rs.getString("fiscal_zip_code"),
                rs.getInt("active") == 1);
    }

    private String trim(String value) {
        // Blank input is stored as NULL rather than an empty string.
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
