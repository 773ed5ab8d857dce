/*
 * Records customer payments and reads their history. register works on one connection with
 * auto-commit off, so three writes are committed together: the payment row, the decrease of the
 * customer's balance, and, for cash paid within a session, a movement through CashRepository. Each
 * payment gets a yearly folio from nextFolio, read on that same connection. history joins payments
 * with users to show the cashier's name.
 */
package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.CustomerPayment;
import com.belvavex.utils.MoneyUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class CustomerPaymentRepository {
    /**
     * Both helpers are called only with register's connection, so their writes join its
     * transaction.
     */
    private final CustomerRepository customerRepository = new CustomerRepository();
    private final CashRepository cashRepository = new CashRepository();

    /**
     * Returns the new folio. The amount is converted once, and that one value is used for the
     * stored payment, the negative balance adjustment and the positive cash movement, so all three
     * match.
     */
    public String register(long customerId, BigDecimal amount, String method, String reference, String notes,
            long userId, Long cashSessionId) {
        try (Connection c = Database.getConnection()) {
            // With auto-commit off, the writes below stay uncommitted until the commit call.
            c.setAutoCommit(false);
            String folio = nextFolio(c);
            long amountCents = MoneyUtils.toCents(amount);

            try (PreparedStatement ps = c.prepareStatement("""
                        INSERT INTO customer_payments(folio, customer_id, amount, method, reference, notes, user_id, created_at)
                        VALUES (?, ?, ?, ?, ?, ?, ?, ?)
                        """)) {
                ps.setString(1, folio);
                ps.setLong(2, customerId);
                ps.setLong(3, amountCents);
                ps.setString(4, method);
                ps.setString(5, reference);
                ps.setString(6, notes);
                ps.setLong(7, userId);
                ps.setString(8, LocalDateTime.now().toString());
                ps.executeUpdate();
            }

            // A payment lowers the customer's outstanding balance
            customerRepository.adjustBalance(c, customerId, -amountCents);
            // Only EFECTIVO payments with a known session move cash; any other method, or a null
            // session, changes the balance alone. The movement amount is positive, so it raises
            // the session's expected_amount.
            if ("EFECTIVO".equals(method) && cashSessionId != null) {
                cashRepository.addCashMovement(c, cashSessionId, "ABONO_CLIENTE", amountCents, folio,
                        "Abono de cliente", userId);
            }
            c.commit();
            return folio;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo registrar el abono.", e);
        }
    }

    /**
     * Returns the newest 200 payments of a customer; the inner join leaves out payments whose
     * user_id has no matching user.
     */
    public List<CustomerPayment> history(long customerId) {
        String sql = """
                    SELECT cp.folio, cp.created_at, cp.amount, cp.method, cp.reference, cp.notes, u.full_name cashier
                    FROM customer_payments cp
                    JOIN users u ON u.id = cp.user_id
                    WHERE cp.customer_id = ?
                    ORDER BY cp.created_at DESC
                    LIMIT 200
                    """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                List<CustomerPayment> payments = new ArrayList<>();
                while (rs.next()) {
                    payments.add(new CustomerPayment(
                            rs.getString("folio"),
                            LocalDateTime.parse(rs.getString("created_at")),
                            MoneyUtils.fromCents(rs.getLong("amount")),
                            rs.getString("method"),
                            rs.getString("reference"),
                            rs.getString("notes"),
                            rs.getString("cashier")));
                }
                return payments;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo consultar el historial de abonos.", e);
        }
    }

    // Folios have the form ABN-<year>-<six-digit sequence>, restarting each year
    private String nextFolio(Connection c) throws SQLException {
        // The year comes from the current local date, so the first payment of a new year finds no
        // earlier folio and starts at 1.
        String year = String.valueOf(LocalDate.now().getYear());
        String like = "ABN-" + year + "-%";
        // Zero padding makes text order follow numeric order, so DESC with LIMIT 1 returns the
        // highest sequence. For example, ABN-<year>-000041 leads to next 42, formatted as
        // ABN-<year>-000042.
        try (PreparedStatement ps = c.prepareStatement("SELECT folio FROM customer_payments WHERE folio LIKE ? ORDER BY folio DESC LIMIT 1")) {
            ps.setString(1, like);
            try (ResultSet rs = ps.executeQuery()) {
                int next = 1;
                if (rs.next()) {
                    String current = rs.getString(1);
                    // The sequence number is the text after the last hyphen.
                    next = Integer.parseInt(current.substring(current.lastIndexOf('-') + 1)) + 1;
                }
                return "ABN-" + year + "-" + String.format("%06d", next);
            }
        }
    }
}
