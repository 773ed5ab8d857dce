/*
 * Records point-of-sale transactions and reads them back. completeSale writes one sale in a single
 * transaction: header, a line plus stock update plus inventory movement per cart item, payment
 * rows, a cash movement for the part not paid by non-cash methods, a customer balance charge for
 * store credit and an optional discount authorization. It then commits and returns the new folio.
 * The read methods each open their own connection and show 'Mostrador' when a sale has no usable
 * customer name. nextFolio numbers folios per year on the caller's connection.
 */
package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.dto.CartItem;
import com.belvavex.dto.PaymentSplit;
import com.belvavex.dto.SaleRequest;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.CashSession;
import com.belvavex.models.CashSessionSaleRow;
import com.belvavex.models.Product;
import com.belvavex.models.SaleDetail;
import com.belvavex.models.SaleDetailItem;
import com.belvavex.models.SaleSummary;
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

public class SaleRepository {
    /**
     * Helpers that completeSale calls with its own Connection, so their reads and writes are
     * issued on the sale's transaction.
     */
    private final ProductRepository productRepository = new ProductRepository();
    private final CashRepository cashRepository = new CashRepository();
    private final CustomerRepository customerRepository = new CustomerRepository();

    /**
     * Needs a logged-in user, since SessionManager.requireUser supplies the cashier id, and a cash
     * session whose id is stored on the sale and on the cash movement. Work runs on one connection
     * with auto-commit off. Nothing is committed unless every step succeeds and commit() is
     * reached. A ValidationException or SQLException leaves the block before that call.
     */
    public String completeSale(SaleRequest request, CashSession cashSession) {
        long userId = SessionManager.requireUser().id();
        try (Connection c = Database.getConnection()) {
            // Turned off before anything else, so the folio lookup, every insert and every stock
            // update belong to the one transaction committed at the end.
            c.setAutoCommit(false);
            // Read on this same connection just before the header insert.
            String folio = nextFolio(c, "VTA", "sales");
            // The header subtotal is the sum of the cart lines' subtotals. The order-level
            // discount is then taken off and the result is clamped at zero. For example, lines of
            // 120.00 and 30.00 with a 200.00 discount give subtotal 150.00 and total 0, while the
            // discount column still stores 200.00.
            BigDecimal subtotal = request.items().stream()
                    .map(CartItem::subtotal)
                    .reduce(BigDecimal.ZERO, BigDecimal::add);
            BigDecimal discount = request.totalDiscount() == null ? BigDecimal.ZERO : request.totalDiscount();
            BigDecimal total = subtotal.subtract(discount);
            if (total.signum() < 0) {
                total = BigDecimal.ZERO;
            }
            long subtotalCents = MoneyUtils.toCents(subtotal);
            long discountCents = MoneyUtils.toCents(discount);
            long totalCents = MoneyUtils.toCents(total);
            long saleId;

            // cash_register_id is written as 1, taxes as 0 and status as COMPLETADA. The generated
            // key is requested so the id can link the rows inserted after it.
            try (PreparedStatement ps = c.prepareStatement("""
                    INSERT INTO sales(folio, customer_id, cashier_id, cash_register_id, cash_session_id, subtotal, taxes, discount, total, status, notes, created_at, updated_at)
                    VALUES (?, ?, ?, 1, ?, ?, 0, ?, ?, 'COMPLETADA', ?, ?, ?)
                    """, Statement.RETURN_GENERATED_KEYS)) {
                ps.setString(1, folio);
                // A sale without a customer stores NULL, which the LEFT JOINs in the read queries
                // turn into 'Mostrador'.
                if (request.customer() == null) {
                    ps.setNull(2, java.sql.Types.INTEGER);
                } else {
                    ps.setLong(2, request.customer().id());
                }
                ps.setLong(3, userId);
                ps.setLong(4, cashSession.id());
                ps.setLong(5, subtotalCents);
                ps.setLong(6, discountCents);
                ps.setLong(7, totalCents);
                ps.setString(8, request.notes());
                ps.setString(9, LocalDateTime.now().toString());
                ps.setString(10, LocalDateTime.now().toString());
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    keys.next();
                    saleId = keys.getLong(1);
                }
            }

            // Each product is re-read on the transaction's connection, so the stock check uses the
            // stored stock rather than the copy carried by the cart item.
            for (CartItem item : request.items()) {
                Product current = productRepository.findById(c, item.product().id());
                // Quantity and stock are turned into longs with quantityToMillis and compared as
                // integers. For example, stock 2 and quantity 3 give a negative result and reject
                // the sale.
                long qty = MoneyUtils.quantityToMillis(item.quantity());
                long previous = MoneyUtils.quantityToMillis(current.stock());
                long resulting = previous - qty;
                // Throwing here abandons the whole sale, including the header and earlier lines
                // already inserted, because commit is never reached. A result of exactly zero
                // stock is allowed.
                if (resulting < 0) {
                    throw new ValidationException(List.of("No hay existencia suficiente para " + current.name() + "."));
                }
                long itemSubtotal = MoneyUtils.toCents(item.subtotal());
                long itemDiscount = MoneyUtils.toCents(item.lineDiscount());
                // Both the subtotal and the total column take the line subtotal, so the line
                // totals add up to the header subtotal, not the header total. The order-level
                // discount is not spread over the lines.
                try (PreparedStatement ps = c.prepareStatement("""
                        INSERT INTO sale_items(sale_id, product_id, quantity, unit_price, discount, taxes, subtotal, total)
                        VALUES (?, ?, ?, ?, ?, 0, ?, ?)
                        """)) {
                    ps.setLong(1, saleId);
                    ps.setLong(2, current.id());
                    ps.setLong(3, qty);
                    ps.setLong(4, MoneyUtils.toCents(item.unitPrice()));
                    ps.setLong(5, itemDiscount);
                    ps.setLong(6, itemSubtotal);
                    ps.setLong(7, itemSubtotal);
                    ps.executeUpdate();
                }
                // Writes the absolute value computed above instead of decrementing in SQL, so the
                // new stock rests on the value findById returned.
                productRepository.updateStock(c, current.id(), resulting);
                // Each line gets its own MOV folio. It is fetched on this connection, so it sees
                // the movements inserted for earlier lines and the numbers keep rising.
                // movement_quantity is negative for a sale, and reference ties the row to the sale
                // folio.
                try (PreparedStatement ps = c.prepareStatement("""
                        INSERT INTO inventory_movements(folio, product_id, type, previous_quantity, movement_quantity, resulting_quantity, cost, reference, reason, user_id, created_at)
                        VALUES (?, ?, 'VENTA', ?, ?, ?, ?, ?, 'Venta de mostrador', ?, ?)
                        """)) {
                    ps.setString(1, nextFolio(c, "MOV", "inventory_movements"));
                    ps.setLong(2, current.id());
                    ps.setLong(3, previous);
                    ps.setLong(4, -qty);
                    ps.setLong(5, resulting);
                    // Stores the product's purchase price as read at the moment of the sale.
                    ps.setLong(6, MoneyUtils.toCents(current.purchasePrice()));
                    ps.setString(7, folio);
                    ps.setLong(8, userId);
                    ps.setString(9, LocalDateTime.now().toString());
                    ps.executeUpdate();
                }
            }

            // Each payment split becomes one row. CREDITO_CLIENTE amounts are also totalled here
            // to be charged to the customer's balance below.
            long creditCents = 0;
            for (PaymentSplit payment : request.payments()) {
                long amountCents = MoneyUtils.toCents(payment.amount());
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO sale_payments(sale_id, method, amount, reference, created_at) VALUES (?, ?, ?, ?, ?)")) {
                    ps.setLong(1, saleId);
                    ps.setString(2, payment.method());
                    ps.setLong(3, amountCents);
                    ps.setString(4, payment.reference());
                    ps.setString(5, LocalDateTime.now().toString());
                    ps.executeUpdate();
                }
                if ("CREDITO_CLIENTE".equals(payment.method())) {
                    creditCents += amountCents;
                }
            }
            // The cash drawer is credited with the part of the total not covered by non-cash
            // methods, not with the EFECTIVO amount tendered, so change given back is never
            // counted. For example, a total of 100.00 paid with 40.00 by card and 100.00 in cash
            // records a 60.00 cash movement. No movement is written when non-cash splits cover the
            // whole total.
            long nonCashAppliedCents = request.payments().stream()
                    .filter(p -> !"EFECTIVO".equals(p.method()))
                    .mapToLong(p -> MoneyUtils.toCents(p.amount()))
                    .sum();
            long remainingForCash = totalCents - nonCashAppliedCents;
            if (remainingForCash > 0) {
                cashRepository.addCashMovement(c, cashSession.id(), "VENTA_EFECTIVO", remainingForCash, folio, "Venta en efectivo", userId);
            }
            // request.customer() must be set whenever a CREDITO_CLIENTE split is present, because
            // its id is read here to adjust the balance.
            if (creditCents > 0) {
                customerRepository.adjustBalance(c, request.customer().id(), creditCents);
            }
            // An authorization row is written only when the order discount is positive and an
            // authorizer id is given. A null or blank reason is stored as the default text;
            // otherwise the trimmed reason is stored.
            if (discountCents > 0 && request.discountAuthorizedBy() != null) {
                try (PreparedStatement ps = c.prepareStatement("""
                        INSERT INTO discount_authorizations(sale_id, requested_by, authorized_by, amount, reason, created_at)
                        VALUES (?, ?, ?, ?, ?, ?)
                        """)) {
                    ps.setLong(1, saleId);
                    ps.setLong(2, userId);
                    ps.setLong(3, request.discountAuthorizedBy());
                    ps.setLong(4, discountCents);
                    ps.setString(5, request.discountReason() == null || request.discountReason().isBlank() ? "Descuento en venta" : request.discountReason().trim());
                    ps.setString(6, LocalDateTime.now().toString());
                    ps.executeUpdate();
                }
            }
            // This is the only point where the sale becomes durable. The returned folio is the one
            // stored on the header.
            c.commit();
            return folio;
        } catch (ValidationException e) {
            throw e;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo registrar la venta.", e);
        }
    }

    /**
     * An empty query becomes the pattern %%, so every sale with a non-null folio matches and the
     * newest 300 are returned.
     */
    public List<SaleSummary> search() {
        return search("");
    }

    /**
     * The trimmed query is wrapped in % for a substring match and bound to all five LIKE
     * placeholders: folio, first name, last name, cashier name and status. A null query behaves
     * like an empty one. Any % or _ the user types also acts as a wildcard. Results come newest
     * first and are capped at 300.
     */
    public List<SaleSummary> search(String query) {
        String filter = "%" + (query == null ? "" : query.trim()) + "%";
        // A customer without a last name shows the first name and a trailing space. A NULL first
        // name makes the whole concatenation NULL, so the row falls back to 'Mostrador'.
        String sql = """
                SELECT s.folio, s.created_at, coalesce(c.first_name || ' ' || coalesce(c.last_name,''), 'Mostrador') customer,
                       u.full_name cashier, s.subtotal, s.taxes, s.discount, s.total, s.status
                FROM sales s
                JOIN users u ON u.id = s.cashier_id
                LEFT JOIN customers c ON c.id = s.customer_id
                WHERE s.folio LIKE ? OR c.first_name LIKE ? OR c.last_name LIKE ? OR u.full_name LIKE ? OR s.status LIKE ?
                ORDER BY s.created_at DESC LIMIT 300
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 1; i <= 5; i++) {
                ps.setString(i, filter);
            }
            try (ResultSet rs = ps.executeQuery()) {
                List<SaleSummary> sales = new ArrayList<>();
                while (rs.next()) {
                    // created_at is parsed with LocalDateTime.parse, which matches the
                    // LocalDateTime.now().toString() text written by completeSale.
                    sales.add(new SaleSummary(
                            rs.getString("folio"),
                            LocalDateTime.parse(rs.getString("created_at")),
                            rs.getString("customer"),
                            rs.getString("cashier"),
                            MoneyUtils.fromCents(rs.getLong("subtotal")),
                            MoneyUtils.fromCents(rs.getLong("taxes")),
                            MoneyUtils.fromCents(rs.getLong("discount")),
                            MoneyUtils.fromCents(rs.getLong("total")),
                            rs.getString("status")));
                }
                return sales;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar ventas.", e);
        }
    }

    /**
     * Uses the same columns, mapping, order and 300-row cap as search, limited to one customer id.
     * Sales with a NULL customer never match.
     */
    public List<SaleSummary> salesByCustomer(long customerId) {
        String sql = """
                SELECT s.folio, s.created_at, coalesce(c.first_name || ' ' || coalesce(c.last_name,''), 'Mostrador') customer,
                       u.full_name cashier, s.subtotal, s.taxes, s.discount, s.total, s.status
                FROM sales s
                JOIN users u ON u.id = s.cashier_id
                LEFT JOIN customers c ON c.id = s.customer_id
                WHERE s.customer_id = ?
                ORDER BY s.created_at DESC LIMIT 300
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, customerId);
            try (ResultSet rs = ps.executeQuery()) {
                List<SaleSummary> sales = new ArrayList<>();
                while (rs.next()) {
                    sales.add(new SaleSummary(
                            rs.getString("folio"),
                            LocalDateTime.parse(rs.getString("created_at")),
                            rs.getString("customer"),
                            rs.getString("cashier"),
                            MoneyUtils.fromCents(rs.getLong("subtotal")),
                            MoneyUtils.fromCents(rs.getLong("taxes")),
                            MoneyUtils.fromCents(rs.getLong("discount")),
                            MoneyUtils.fromCents(rs.getLong("total")),
                            rs.getString("status")));
                }
                return sales;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar las ventas del cliente.", e);
        }
    }

    /**
     * Lists every sale of the session whatever its status, newest first and uncapped.
     * payment_methods is the comma-joined distinct methods from a correlated subquery, and it is
     * null for a sale without payment rows.
     */
    public List<CashSessionSaleRow> byCashSession(long cashSessionId) {
        String sql = """
                SELECT s.folio, s.created_at, coalesce(c.first_name || ' ' || coalesce(c.last_name,''), 'Mostrador') customer,
                       s.total,
                       (SELECT group_concat(DISTINCT sp.method) FROM sale_payments sp WHERE sp.sale_id = s.id) payment_methods
                FROM sales s
                LEFT JOIN customers c ON c.id = s.customer_id
                WHERE s.cash_session_id = ?
                ORDER BY s.created_at DESC
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, cashSessionId);
            try (ResultSet rs = ps.executeQuery()) {
                List<CashSessionSaleRow> rows = new ArrayList<>();
                while (rs.next()) {
                    rows.add(new CashSessionSaleRow(
                            rs.getString("folio"),
                            LocalDateTime.parse(rs.getString("created_at")),
                            rs.getString("customer"),
                            rs.getString("payment_methods"),
                            MoneyUtils.fromCents(rs.getLong("total"))));
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar las ventas de esa caja.", e);
        }
    }

    /**
     * Returns null for a sale without a customer and throws ValidationException for an unknown
     * folio, so callers can tell the two apart. getObject is checked first because getLong returns
     * 0 for SQL NULL.
     */
    public Long customerIdForSale(String folio) {
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement("SELECT customer_id FROM sales WHERE folio = ?")) {
            ps.setString(1, folio);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new ValidationException(List.of("No existe una venta con ese folio."));
                }
                Object value = rs.getObject("customer_id");
                return value == null ? null : rs.getLong("customer_id");
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo consultar el cliente de la venta.", e);
        }
    }

    /**
     * Runs three queries on one connection: the header by folio, then its items and its payments
     * by the internal id. An unknown folio raises ValidationException, which the catch below
     * rethrows as-is instead of wrapping.
     */
    public SaleDetail findDetail(String folio) {
        String saleSql = """
                SELECT s.id, s.folio, s.created_at, s.subtotal, s.discount, s.total,
                       coalesce(c.first_name || ' ' || coalesce(c.last_name,''), 'Mostrador') customer,
                       u.full_name cashier
                FROM sales s
                JOIN users u ON u.id = s.cashier_id
                LEFT JOIN customers c ON c.id = s.customer_id
                WHERE s.folio = ?
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(saleSql)) {
            ps.setString(1, folio);
            long saleId;
            String customerName;
            String cashierName;
            LocalDateTime createdAt;
            BigDecimal subtotal;
            BigDecimal discount;
            BigDecimal total;
            // Header values are copied into locals so this ResultSet closes before the item and
            // payment queries reuse the connection.
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    throw new ValidationException(List.of("No existe una venta con ese folio."));
                }
                saleId = rs.getLong("id");
                customerName = rs.getString("customer");
                cashierName = rs.getString("cashier");
                createdAt = LocalDateTime.parse(rs.getString("created_at"));
                subtotal = MoneyUtils.fromCents(rs.getLong("subtotal"));
                discount = MoneyUtils.fromCents(rs.getLong("discount"));
                total = MoneyUtils.fromCents(rs.getLong("total"));
            }

            List<SaleDetailItem> items = new ArrayList<>();
            // There is no ORDER BY, so lines come back in whatever order the database returns
            // them. Quantities are converted back with quantityFromMillis.
            try (PreparedStatement itemsPs = c.prepareStatement("""
                    SELECT p.name product_name, si.quantity, si.unit_price, si.discount, si.total
                    FROM sale_items si
                    JOIN products p ON p.id = si.product_id
                    WHERE si.sale_id = ?
                    """)) {
                itemsPs.setLong(1, saleId);
                try (ResultSet rs = itemsPs.executeQuery()) {
                    while (rs.next()) {
                        items.add(new SaleDetailItem(
                                rs.getString("product_name"),
                                MoneyUtils.quantityFromMillis(rs.getLong("quantity")),
                                MoneyUtils.fromCents(rs.getLong("unit_price")),
                                MoneyUtils.fromCents(rs.getLong("discount")),
                                MoneyUtils.fromCents(rs.getLong("total"))));
                    }
                }
            }

            List<PaymentSplit> payments = new ArrayList<>();
            try (PreparedStatement paymentsPs = c.prepareStatement("SELECT method, amount, reference FROM sale_payments WHERE sale_id = ?")) {
                paymentsPs.setLong(1, saleId);
                try (ResultSet rs = paymentsPs.executeQuery()) {
                    while (rs.next()) {
                        payments.add(new PaymentSplit(
                                rs.getString("method"),
                                MoneyUtils.fromCents(rs.getLong("amount")),
                                rs.getString("reference")));
                    }
                }
            }

            return new SaleDetail(folio, createdAt, customerName, cashierName, items, payments,
                    subtotal, discount, total);
        } catch (ValidationException e) {
            throw e;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo consultar el detalle de la venta.", e);
        }
    }

    /**
     * Returns prefix-year-NNNNNN, one higher than the highest folio of the current year in
     * tableName. A highest folio ending in -000041 yields one ending in -000042, and the first
     * folio of a year ends in -000001. tableName is concatenated into the SQL, and callers here
     * pass fixed literals. The comparison is textual, and zero padding keeps text order equal to
     * numeric order up to 999999.
     */
    private String nextFolio(Connection c, String prefix, String tableName) throws SQLException {
        String year = String.valueOf(LocalDate.now().getYear());
        String like = prefix + "-" + year + "-%";
        try (PreparedStatement ps = c.prepareStatement("SELECT folio FROM " + tableName + " WHERE folio LIKE ? ORDER BY folio DESC LIMIT 1")) {
            ps.setString(1, like);
            try (ResultSet rs = ps.executeQuery()) {
                int next = 1;
                if (rs.next()) {
                    String current = rs.getString(1);
                    // The counter is whatever follows the last hyphen, parsed as an int.
                    next = Integer.parseInt(current.substring(current.lastIndexOf('-') + 1)) + 1;
                }
                return prefix + "-" + year + "-" + String.format("%06d", next);
            }
        }
    }
}
