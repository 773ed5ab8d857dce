/*
 * Runs the after-sale lifecycle of sales, found by folio: full cancellation of a completed sale,
 * and partial or total returns of its items. Each public write first settles who authorizes it
 * through resolveAuthorizer, then does all its work on one connection with auto-commit off and
 * commits only after stock, inventory movements, folios, sale status and cash movement are all
 * written. The private helpers take that same connection so their reads see rows written earlier
 * in the transaction. Audit entries are logged only after the commit succeeds. saleItemsForReturn
 * is read-only and feeds the return screen with sold and already-returned quantities per item.
 */
package com.belvavex.services;

import com.belvavex.database.Database;
import com.belvavex.dto.ReturnLine;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.exceptions.PermissionException;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Product;
import com.belvavex.models.SaleItemLine;
import com.belvavex.models.User;
import com.belvavex.repositories.CashRepository;
import com.belvavex.repositories.ProductRepository;
import com.belvavex.repositories.UserRepository;
import com.belvavex.session.SessionManager;
import com.belvavex.utils.MoneyUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/** Cancelaciones de ventas completadas y devoluciones parciales o totales. */
public class SaleLifecycleService {
    /**
     * The product and cash repositories are handed the open connection, so their reads and writes
     * join the caller's transaction; userRepository is queried without it.
     */
    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();
    private final ProductRepository productRepository = new ProductRepository();
    private final CashRepository cashRepository = new CashRepository();
    private final UserRepository userRepository = new UserRepository();

    /** Cancela una venta completada y reintegra el stock de todas sus partidas. */
    public void cancelSale(String folio, String reason, Long supervisorId) {
        if (folio == null || folio.isBlank()) {
            throw new ValidationException(List.of("El folio de venta es obligatorio."));
        }
        if (reason == null || reason.isBlank()) {
            throw new ValidationException(List.of("El motivo es obligatorio."));
        }
        // Null means the session user holds the permission directly; otherwise it is the
        // supervisor's id, written to authorized_by.
        Long authorizedBy = resolveAuthorizer("sales.cancel", supervisorId);
        long userId = SessionManager.requireUser().id();
        try (Connection c = Database.getConnection()) {
            c.setAutoCommit(false);
            SaleRow sale = sale(c, folio.trim());
            // Only COMPLETADA sales can be cancelled, so a sale that already has a partial return
            // is rejected here.
            if (!"COMPLETADA".equals(sale.status())) {
                throw new ValidationException(List.of("La venta no esta completada o ya fue procesada."));
            }
            // The whole sold quantity of every item is put back, whatever has been returned
            // before; the status check above keeps this from running twice for one sale.
            restockAllItems(c, sale.id(), folio.trim(), reason.trim(), userId, "CANCELACION");
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO cancellations(folio, sale_id, user_id, authorized_by, reason, created_at) "
                            + "VALUES (?, ?, ?, ?, ?, ?)")) {
                // The folio is computed inside the transaction from the highest existing CAN folio
                // of the current year.
                ps.setString(1, nextFolio(c, "CAN", "cancellations"));
                ps.setLong(2, sale.id());
                ps.setLong(3, userId);
                if (authorizedBy == null) {
                    ps.setNull(4, java.sql.Types.INTEGER);
                } else {
                    ps.setLong(4, authorizedBy);
                }
                ps.setString(5, reason.trim());
                ps.setString(6, LocalDateTime.now().toString());
                ps.executeUpdate();
            }
            updateSaleStatus(c, sale.id(), "CANCELADA");
            // Sales with no cash session get no cash movement; otherwise the stored sale total is
            // entered as a negative amount to reverse it.
            if (sale.cashSessionId() != null) {
                cashRepository.addCashMovement(c, sale.cashSessionId(), "CANCELACION", -sale.total(),
                        folio.trim(), reason.trim(), userId);
            }
            c.commit();
            audit.log("CANCEL", "Cancelaciones", "sales", folio.trim(), reason.trim(), "OK");
        } catch (ValidationException e) {
            throw e;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo cancelar la venta.", e);
        }
    }

    /** Lineas de una venta para capturar una devolucion. */
    public List<SaleItemLine> saleItemsForReturn(String folio) {
        // Needs only sales.view, unlike the write paths, which go through resolveAuthorizer.
        permissions.require("sales.view");
        if (folio == null || folio.isBlank()) {
            throw new ValidationException(List.of("El folio de venta es obligatorio."));
        }
        // The correlated subquery sums every earlier return of each item, and coalesce turns an
        // item with no returns into 0 rather than NULL.
        String sql = """
                SELECT si.id, p.name, si.quantity, si.unit_price,
                       coalesce((SELECT sum(ri.quantity) FROM return_items ri WHERE ri.sale_item_id = si.id), 0) returned
                FROM sale_items si
                JOIN products p ON p.id = si.product_id
                JOIN sales s ON s.id = si.sale_id
                WHERE s.folio = ?
                ORDER BY si.id
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, folio.trim());
            try (ResultSet rs = ps.executeQuery()) {
                List<SaleItemLine> lines = new ArrayList<>();
                while (rs.next()) {
                    lines.add(new SaleItemLine(rs.getLong("id"), rs.getString("name"),
                            MoneyUtils.quantityFromMillis(rs.getLong("quantity")),
                            MoneyUtils.fromCents(rs.getLong("unit_price")),
                            MoneyUtils.quantityFromMillis(rs.getLong("returned"))));
                }
                // A folio with no matching item rows gives this error, whether the sale is missing
                // or simply has no items.
                if (lines.isEmpty()) {
                    throw new ValidationException(List.of("No existe una venta con ese folio."));
                }
                return lines;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar las partidas de la venta.", e);
        }
    }

    /**
     * Registra una devolucion parcial o total. Stock, caja y folios se actualizan
     * en la misma transaccion; la venta queda PARCIAL o TOTALMENTE devuelta.
     */
    public void returnItems(String folio, List<ReturnLine> lines, String reason, Long supervisorId) {
        // Checks run in order, so only the first failing field is reported.
        if (folio == null || folio.isBlank()) {
            throw new ValidationException(List.of("El folio de venta es obligatorio."));
        }
        if (reason == null || reason.isBlank()) {
            throw new ValidationException(List.of("El motivo es obligatorio."));
        }
        if (lines == null || lines.isEmpty()) {
            throw new ValidationException(List.of("Selecciona al menos una partida a devolver."));
        }
        Long authorizedBy = resolveAuthorizer("returns.manage", supervisorId);
        long userId = SessionManager.requireUser().id();
        try (Connection c = Database.getConnection()) {
            c.setAutoCommit(false);
            SaleRow sale = sale(c, folio.trim());
            // Returns are allowed on a completed sale or on one already partly returned, so
            // several returns can be made against one sale.
            if (!"COMPLETADA".equals(sale.status()) && !"DEVUELTA_PARCIALMENTE".equals(sale.status())) {
                throw new ValidationException(List.of("La venta no admite devoluciones en su estado actual."));
            }
            long totalCents = 0L;
            // All quantities are checked before any row is written; zero, negative or null
            // quantities are refused.
            for (ReturnLine line : lines) {
                if (line.quantity() == null || line.quantity().signum() <= 0) {
                    throw new ValidationException(List.of("Las cantidades a devolver deben ser mayores a cero."));
                }
            }
            long returnId;
            // The return header is written first with total 0 because its generated id is needed
            // by each return_items row; the real total is set after the loop.
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO returns(folio, sale_id, user_id, authorized_by, total, method, reason, created_at) "
                            + "VALUES (?, ?, ?, ?, 0, 'EFECTIVO', ?, ?)",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, nextFolio(c, "DEV", "returns"));
                ps.setLong(2, sale.id());
                ps.setLong(3, userId);
                if (authorizedBy == null) {
                    ps.setNull(4, java.sql.Types.INTEGER);
                } else {
                    ps.setLong(4, authorizedBy);
                }
                ps.setString(5, reason.trim());
                ps.setString(6, LocalDateTime.now().toString());
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    // One row is expected, carrying the id of the returns row just inserted.
                    keys.next();
                    returnId = keys.getLong(1);
                }
            }
            for (ReturnLine line : lines) {
                SaleItemRow item = saleItem(c, line.saleItemId(), sale.id());
                // The sum is read per line on the same connection, so rows inserted earlier in
                // this loop are counted too; two lines naming the same item are therefore checked
                // together.
                BigDecimal alreadyReturned = MoneyUtils.quantityFromMillis(returnedQuantity(c, line.saleItemId()));
                BigDecimal returnable = item.quantity().subtract(alreadyReturned);
                // Example: 3 sold and 1 already returned leaves 2 returnable, so a request of 2.5
                // is refused and a request of 2 is allowed.
                if (line.quantity().compareTo(returnable) > 0) {
                    throw new ValidationException(List.of("La cantidad a devolver de "
                            + item.productName() + " supera lo disponible (" + returnable + ")."));
                }
                long qtyMillis = MoneyUtils.quantityToMillis(line.quantity());
                // The refund is unit price times returned quantity, e.g. 12.50 times 2 is 25.00,
                // which toCents turns into 2500 and adds to the running total.
                long amountCents = MoneyUtils.toCents(item.unitPrice().multiply(line.quantity()));
                totalCents += amountCents;
                try (PreparedStatement ps = c.prepareStatement(
                        "INSERT INTO return_items(return_id, sale_item_id, quantity, amount) VALUES (?, ?, ?, ?)")) {
                    ps.setLong(1, returnId);
                    ps.setLong(2, line.saleItemId());
                    ps.setLong(3, qtyMillis);
                    ps.setLong(4, amountCents);
                    ps.executeUpdate();
                }
                Product product = productRepository.findById(c, item.productId());
                // Current stock is turned into the same integer unit as qtyMillis so the two can
                // be added and logged as previous, movement and resulting quantities.
                long previous = MoneyUtils.quantityToMillis(product.stock());
                long resulting = previous + qtyMillis;
                productRepository.updateStock(c, product.id(), resulting);
                try (PreparedStatement ps = c.prepareStatement("""
                        INSERT INTO inventory_movements(folio, product_id, type, previous_quantity, movement_quantity, resulting_quantity, cost, reference, reason, user_id, created_at)
                        VALUES (?, ?, 'DEVOLUCION', ?, ?, ?, ?, ?, ?, ?, ?)
                        """)) {
                    ps.setString(1, nextFolio(c, "MOV", "inventory_movements"));
                    ps.setLong(2, product.id());
                    ps.setLong(3, previous);
                    ps.setLong(4, qtyMillis);
                    ps.setLong(5, resulting);
                    // The movement is costed at the product's present purchase price, not at a
                    // price stored with the sale.
                    ps.setLong(6, MoneyUtils.toCents(product.purchasePrice()));
                    ps.setString(7, folio.trim());
                    ps.setString(8, reason.trim());
                    ps.setLong(9, userId);
                    ps.setString(10, LocalDateTime.now().toString());
                    ps.executeUpdate();
                }
            }
            // Writes the summed refund over the placeholder 0 inserted with the header.
            try (PreparedStatement ps = c.prepareStatement("UPDATE returns SET total = ? WHERE id = ?")) {
                ps.setLong(1, totalCents);
                ps.setLong(2, returnId);
                ps.executeUpdate();
            }
            // The check runs after this return's rows are inserted, so a return that takes the
            // last units moves the sale to DEVUELTA_TOTALMENTE.
            String newStatus = allItemsFullyReturned(c, sale.id()) ? "DEVUELTA_TOTALMENTE" : "DEVUELTA_PARCIALMENTE";
            updateSaleStatus(c, sale.id(), newStatus);
            // The cash reversal uses the summed refund, not the sale total as in cancelSale.
            if (sale.cashSessionId() != null) {
                cashRepository.addCashMovement(c, sale.cashSessionId(), "DEVOLUCION", -totalCents,
                        folio.trim(), reason.trim(), userId);
            }
            c.commit();
            audit.log("RETURN", "Devoluciones", "sales", folio.trim(), reason.trim(), "OK");
        } catch (ValidationException e) {
            throw e;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo procesar la devolucion.", e);
        }
    }

    /**
     * The permission is checked on the session user first, so a supervisor id passed by a user who
     * has the permission is ignored.
     */
    private Long resolveAuthorizer(String requiredPermission, Long supervisorId) {
        User current = SessionManager.requireUser();
        if (current.hasPermission(requiredPermission)) {
            return null;
        }
        if (supervisorId == null) {
            throw new PermissionException("No tienes permiso para esta operacion. Se requiere autorizacion de un supervisor.");
        }
        // Granularidad: el supervisor autorizante debe tener el permiso especifico.
        User supervisor = userRepository.findById(supervisorId)
                .orElseThrow(() -> new ValidationException(List.of("El supervisor autorizante no existe.")));
        if (!supervisor.active() || !supervisor.hasPermission(requiredPermission)) {
            throw new ValidationException(List.of("El supervisor no tiene permisos suficientes para autorizar esta operacion."));
        }
        return supervisor.id();
    }

    /**
     * Reads raw quantity values straight from sale_items and adds them to the product stock turned
     * into the same integer unit; type is written as the movement type.
     */
    private void restockAllItems(Connection c, long saleId, String folio, String reason, long userId, String type) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT product_id, quantity FROM sale_items WHERE sale_id = ?")) {
            ps.setLong(1, saleId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    long productId = rs.getLong("product_id");
                    long qty = rs.getLong("quantity");
                    // Each product is loaded and updated once per sale item, so a product
                    // appearing on two items is restocked twice in sequence.
                    Product product = productRepository.findById(c, productId);
                    long previous = MoneyUtils.quantityToMillis(product.stock());
                    long resulting = previous + qty;
                    productRepository.updateStock(c, productId, resulting);
                    try (PreparedStatement movement = c.prepareStatement("""
                            INSERT INTO inventory_movements(folio, product_id, type, previous_quantity, movement_quantity, resulting_quantity, cost, reference, reason, user_id, created_at)
                            VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                            """)) {
                        // Each movement gets its own MOV folio; because the earlier insert is
                        // visible on this connection, the next call sees it and counts up.
                        movement.setString(1, nextFolio(c, "MOV", "inventory_movements"));
                        movement.setLong(2, productId);
                        movement.setString(3, type);
                        movement.setLong(4, previous);
                        movement.setLong(5, qty);
                        movement.setLong(6, resulting);
                        movement.setLong(7, MoneyUtils.toCents(product.purchasePrice()));
                        movement.setString(8, folio);
                        movement.setString(9, reason);
                        movement.setLong(10, userId);
                        movement.setString(11, LocalDateTime.now().toString());
                        movement.executeUpdate();
                    }
                }
            }
        }
    }

    /**
     * Returns the stored integer sum over every return of one item; coalesce makes it 0 when there
     * are none, so rs.next() always finds one row.
     */
    private long returnedQuantity(Connection c, long saleItemId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT coalesce(sum(quantity), 0) qty FROM return_items WHERE sale_item_id = ?")) {
            ps.setLong(1, saleItemId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return rs.getLong("qty");
            }
        }
    }

    /**
     * Compares totals over the whole sale rather than item by item: with items of 2 and 3 sold (5
     * in all) and 2 plus 3 returned, 5 >= 5 gives true.
     */
    private boolean allItemsFullyReturned(Connection c, long saleId) throws SQLException {
        String sql = """
                SELECT coalesce(sum(si.quantity), 0) total_qty,
                       coalesce((SELECT sum(ri.quantity) FROM return_items ri JOIN sale_items si2 ON si2.id = ri.sale_item_id WHERE si2.sale_id = ?), 0) total_returned
                FROM sale_items si
                WHERE si.sale_id = ?
                """;
        // The same sale id binds both the subquery and the outer filter.
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, saleId);
            ps.setLong(2, saleId);
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                // An aggregate query always returns one row; a sale with no items gives 0 >= 0 and
                // counts as fully returned.
                return rs.getLong("total_returned") >= rs.getLong("total_qty");
            }
        }
    }

    /**
     * Filtering by both item id and sale id keeps a return from naming an item that belongs to
     * another sale.
     */
    private SaleItemRow saleItem(Connection c, long saleItemId, long saleId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("""
                SELECT si.product_id, p.name, si.quantity, si.unit_price
                FROM sale_items si JOIN products p ON p.id = si.product_id
                WHERE si.id = ? AND si.sale_id = ?
                """)) {
            ps.setLong(1, saleItemId);
            ps.setLong(2, saleId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new ValidationException(List.of("La partida seleccionada no pertenece a esta venta."));
                }
                return new SaleItemRow(rs.getLong("product_id"), rs.getString("name"),
                        MoneyUtils.quantityFromMillis(rs.getLong("quantity")),
                        MoneyUtils.fromCents(rs.getLong("unit_price")));
            }
        }
    }

    /**
     * Returns the sale's id, stored total, status and optional cash session, or fails with a
     * validation error when the folio is unknown.
     */
    private SaleRow sale(Connection c, String folio) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id, total, status, cash_session_id FROM sales WHERE folio = ?")) {
            ps.setString(1, folio);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new ValidationException(List.of("No existe una venta con ese folio."));
                }
                // getLong would give 0 for a NULL column, so getObject is checked first to keep a
                // missing cash session as null.
                Long sessionId = rs.getObject("cash_session_id") == null ? null : rs.getLong("cash_session_id");
                return new SaleRow(rs.getLong("id"), rs.getLong("total"), rs.getString("status"), sessionId);
            }
        }
    }

    /**
     * Only status and updated_at change; callers decide which status is allowed next.
     */
    private void updateSaleStatus(Connection c, long saleId, String status) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("UPDATE sales SET status = ?, updated_at = ? WHERE id = ?")) {
            ps.setString(1, status);
            ps.setString(2, LocalDateTime.now().toString());
            ps.setLong(3, saleId);
            ps.executeUpdate();
        }
    }

    /**
     * Builds prefix-year-number folios numbered per table and per calendar year, starting again at
     * 000001 for a new year.
     */
    private String nextFolio(Connection c, String prefix, String tableName) throws SQLException {
        String year = String.valueOf(LocalDate.now().getYear());
        String like = prefix + "-" + year + "-%";
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT folio FROM " + tableName + " WHERE folio LIKE ? ORDER BY folio DESC LIMIT 1")) {
            ps.setString(1, like);
            try (ResultSet rs = ps.executeQuery()) {
                int next = 1;
                // Ordering is textual, which matches numeric order while numbers stay six digits;
                // the part after the last dash is parsed, so a highest folio ending in -000041
                // gives next 42.
                if (rs.next()) {
                    next = Integer.parseInt(rs.getString(1).substring(rs.getString(1).lastIndexOf('-') + 1)) + 1;
                }
                // Pads to six digits, so 42 becomes 000042.
                return prefix + "-" + year + "-" + String.format("%06d", next);
            }
        }
    }

    /**
     * Total is the stored integer amount, used unconverted as the cancellation's cash reversal.
     */
    private record SaleRow(long id, long total, String status, Long cashSessionId) {
    }

    /**
     * Quantity and unit price are already converted to BigDecimal, ready for the returnable check
     * and refund math in returnItems.
     */
    private record SaleItemRow(long productId, String productName, BigDecimal quantity, BigDecimal unitPrice) {
    }
}
