package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.CustomerPayment;
import com.belvavex.services.FolioService;
import com.belvavex.utils.MoneyUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Records customer payments against their credit balance and, for cash, against the open register
 * session.
 */
public class CustomerPaymentRepository {
    private final CustomerRepository customerRepository = new CustomerRepository();
    private final CashRepository cashRepository = new CashRepository();
    private final FolioService folios = new FolioService();

    public String register(long customerId, BigDecimal amount, String method, String reference, String notes,
            long userId, Long cashSessionId) {
        try (Connection c = Database.getConnection()) {
            // The folio, payment row, balance change and cash movement commit together.
            c.setAutoCommit(false);
            String folio = folios.next(c, "ABN", "customer_payments");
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
            // Only cash payments made with an open session change the register; the amount is
            // positive because money enters the drawer.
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
}
