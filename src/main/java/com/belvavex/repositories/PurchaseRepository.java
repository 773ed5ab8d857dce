package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.dto.PurchaseItemRequest;
import com.belvavex.dto.PurchaseRequest;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.Product;
import com.belvavex.services.FolioService;
import com.belvavex.session.SessionManager;
import com.belvavex.utils.MoneyUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;

/**
 * Writes inventory entries (purchases). Money is stored as integer cents and quantities as
 * integer thousandths.
 */
public class PurchaseRepository {
    /**
     * These repositories are given the transaction's connection, so their writes commit or roll
     * back with the purchase.
     */
    private final ProductRepository productRepository = new ProductRepository();
    private final CashRepository cashRepository = new CashRepository();
    private final FolioService folios = new FolioService();

    /**
     * Records the purchase, its lines, the stock increase and one inventory movement per line and,
     * when a cash session is given, the cash taken from the drawer, all in one transaction; returns
     * the new folio.
     */
    public String register(PurchaseRequest request, Long cashSessionId) {
        long userId = SessionManager.requireUser().id();
        try (Connection c = Database.getConnection()) {
            // Everything below commits together; an exception before commit leaves nothing
            // written.
            c.setAutoCommit(false);
            // The folio is taken on this connection, inside the transaction.
            String folio = folios.next(c, "ENT", "purchases");
            // The total is the sum of the rounded line subtotals, so it matches the stored lines.
            long totalCents = request.items().stream()
                    .mapToLong(item -> MoneyUtils.toCents(item.subtotal()))
                    .sum();
            String now = LocalDateTime.now().toString();
            long purchaseId;
            try (PreparedStatement ps = c.prepareStatement("""
                    INSERT INTO purchases(folio, supplier_id, purchase_date, subtotal, taxes, total, payment_method, notes, user_id, created_at, updated_at)
                    VALUES (?, ?, ?, ?, 0, ?, ?, ?, ?, ?, ?)
                    """, Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, folio);
                // A purchase with no supplier stores supplier_id as NULL.
                if (request.supplier() == null) {
                    ps.setNull(2, java.sql.Types.INTEGER);
                } else {
                    ps.setLong(2, request.supplier().id());
                }
                ps.setString(3, now);
                ps.setLong(4, totalCents);
                ps.setLong(5, totalCents);
                ps.setString(6, request.paymentMethod());
                ps.setString(7, request.notes());
                ps.setLong(8, userId);
                ps.setString(9, now);
                ps.setString(10, now);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    purchaseId = keys.getLong(1);
                }
            }

            for (PurchaseItemRequest item : request.items()) {
                // Stock is re-read on this connection, so two lines of the same product add up.
                Product current = productRepository.findById(c, item.product().id());
                long qty = MoneyUtils.quantityToMillis(item.quantity());
                long costCents = MoneyUtils.toCents(item.cost());
                long subtotalCents = MoneyUtils.toCents(item.subtotal());
                long previous = MoneyUtils.quantityToMillis(current.stock());
                // Both values are in thousandths, so a stock of 2.500 plus 1.250 received is 2500
                // + 1250 = 3750.
                long resulting = previous + qty;
                try (PreparedStatement ps = c.prepareStatement("""
                        INSERT INTO purchase_items(purchase_id, product_id, quantity, cost, subtotal, taxes, total)
                        VALUES (?, ?, ?, ?, ?, 0, ?)
                        """)) {
                    ps.setLong(1, purchaseId);
                    ps.setLong(2, current.id());
                    ps.setLong(3, qty);
                    ps.setLong(4, costCents);
                    ps.setLong(5, subtotalCents);
                    ps.setLong(6, subtotalCents);
                    ps.executeUpdate();
                }
                // Written on c, so later lines of the same product read this new stock through
                // findById.
                productRepository.updateStock(c, current.id(), resulting);
                try (PreparedStatement ps = c.prepareStatement("""
                        INSERT INTO inventory_movements(folio, product_id, type, previous_quantity, movement_quantity, resulting_quantity, cost, reference, reason, user_id, created_at)
                        VALUES (?, ?, 'ENTRADA', ?, ?, ?, ?, ?, 'Entrada de mercancia', ?, ?)
                        """)) {
                    // Each movement takes its own MOV folio, as sales do.
                    ps.setString(1, folios.next(c, "MOV", "inventory_movements"));
                    ps.setLong(2, current.id());
                    // Previous, moved and resulting quantities are all in thousandths, and
                    // resulting always equals previous plus moved.
                    ps.setLong(3, previous);
                    ps.setLong(4, qty);
                    ps.setLong(5, resulting);
                    ps.setLong(6, costCents);
                    ps.setString(7, folio);
                    ps.setLong(8, userId);
                    // Each movement takes its own timestamp, which can differ slightly from the
                    // purchase's now.
                    ps.setString(9, LocalDateTime.now().toString());
                    ps.executeUpdate();
                }
            }

            // Money leaves the drawer, so the movement is negative; CashRepository.summary reports
            // COMPRA_EFECTIVO as the purchases paid from the till.
            if (cashSessionId != null && totalCents > 0) {
                cashRepository.addCashMovement(c, cashSessionId, "COMPRA_EFECTIVO", -totalCents, folio,
                        "Entrada de mercancia pagada desde caja", userId);
            }
            // Nothing is visible to other connections before this commit. If any step throws
            // first, closing the connection without a commit rolls everything back.
            c.commit();
            return folio;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo registrar la entrada.", e);
        }
    }
}
