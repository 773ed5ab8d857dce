/*
 * Parks an unfinished sale (cart lines, an optional customer and notes) as one newline-separated
 * text payload in suspended_sales under a yearly folio, and later turns it back into a draft.
 * suspend builds the payload with encode, then, inside one transaction, picks the next folio with
 * nextFolio and inserts the row. list reads only the total and item count from the payload header,
 * while resume runs the full decode and reloads the customer and each product on the same
 * connection. discard deletes a row by folio; resume leaves the row in place.
 */
package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.dto.CartItem;
import com.belvavex.dto.SuspendedSaleDraft;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Customer;
import com.belvavex.models.SuspendedSale;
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

public class SuspendedSaleRepository {
    /**
     * Used by decode to reload each cart line's product by id.
     */
    private final ProductRepository productRepository = new ProductRepository();
    /**
     * Used by decode to reload the customer by id.
     */
    private final CustomerRepository customerRepository = new CustomerRepository();

    public String suspend(long userId, Customer customer, String notes, List<CartItem> items) {
        String payload = encode(customer, notes, items);
        try (Connection c = Database.getConnection()) {
            // Auto-commit is turned off so the folio lookup and the insert are committed together
            // by the commit below.
            c.setAutoCommit(false);
            String folio = nextFolio(c);
            try (PreparedStatement ps = c.prepareStatement("INSERT INTO suspended_sales(folio, payload, user_id, created_at) VALUES (?, ?, ?, ?)")) {
                ps.setString(1, folio);
                ps.setString(2, payload);
                ps.setLong(3, userId);
                ps.setString(4, LocalDateTime.now().toString());
                ps.executeUpdate();
            }
            c.commit();
            return folio;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo suspender la venta.", e);
        }
    }

    /**
     * Returns the 100 newest suspended sales with the cashier's full name from users. The inner
     * join drops any row whose user_id has no matching user.
     */
    public List<SuspendedSale> list() {
        String sql = """
                SELECT ss.id, ss.folio, ss.created_at, ss.payload, u.full_name cashier
                FROM suspended_sales ss
                JOIN users u ON u.id = ss.user_id
                ORDER BY ss.created_at DESC
                LIMIT 100
                """;
        try (Connection c = Database.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            List<SuspendedSale> drafts = new ArrayList<>();
            while (rs.next()) {
                String payload = rs.getString("payload");
                String[] lines = payload.split("\n", -1);
                BigDecimal total = MoneyUtils.fromCents(Long.parseLong(lines[0]));
                int itemCount = Integer.parseInt(lines[1]);
                drafts.add(new SuspendedSale(
                        rs.getLong("id"),
                        rs.getString("folio"),
                        LocalDateTime.parse(rs.getString("created_at")),
                        rs.getString("cashier"),
                        itemCount,
                        total,
                        payload));
            }
            return drafts;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar las ventas suspendidas.", e);
        }
    }

    /**
     * Loads the payload for a folio and rebuilds the draft. An unknown folio raises
     * ValidationException, which is not a SQLException, so it passes through the catch below
     * unchanged.
     */
    public SuspendedSaleDraft resume(String folio) {
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement("SELECT payload FROM suspended_sales WHERE folio = ?")) {
            ps.setString(1, folio);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) throw new ValidationException(List.of("No existe la venta suspendida."));
                return decode(c, rs.getString("payload"));
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo recuperar la venta suspendida.", e);
        }
    }

    /**
     * Deletes the suspended sale with this folio; an unknown folio deletes nothing and raises no
     * error.
     */
    public void discard(String folio) {
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement("DELETE FROM suspended_sales WHERE folio = ?")) {
            ps.setString(1, folio);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo eliminar la venta suspendida.", e);
        }
    }

    private String encode(Customer customer, String notes, List<CartItem> items) {
        BigDecimal total = items.stream().map(CartItem::subtotal).reduce(BigDecimal.ZERO, BigDecimal::add);
        StringBuilder sb = new StringBuilder();
        sb.append(MoneyUtils.toCents(total)).append('\n');
        sb.append(items.size()).append('\n');
        sb.append(customer == null ? "" : customer.id()).append('\n');
        // Newlines and carriage returns in notes become spaces, because a line break here would
        // shift every following line and break decode's fixed positions.
        sb.append(notes == null ? "" : notes.replace("\n", " ").replace("\r", " ")).append('\n');
        for (CartItem item : items) {
            // Each field is written as an integer from MoneyUtils, so no field contains ':' and
            // the four parts split back cleanly.
            sb.append(item.product().id()).append(':')
                    .append(MoneyUtils.quantityToMillis(item.quantity())).append(':')
                    .append(MoneyUtils.toCents(item.unitPrice())).append(':')
                    .append(MoneyUtils.toCents(item.lineDiscount())).append('\n');
        }
        return sb.toString();
    }

    private SuspendedSaleDraft decode(Connection c, String payload) throws SQLException {
        String[] lines = payload.split("\n", -1);
        String customerIdText = lines[2];
        Customer customer = customerIdText.isBlank() ? null : customerRepository.findById(c, Long.parseLong(customerIdText));
        String notes = lines[3];
        List<CartItem> items = new ArrayList<>();
        for (int i = 4; i < lines.length; i++) {
            if (lines[i].isBlank()) continue;
            String[] parts = lines[i].split(":");
            long productId = Long.parseLong(parts[0]);
            BigDecimal quantity = MoneyUtils.quantityFromMillis(Long.parseLong(parts[1]));
            BigDecimal unitPrice = MoneyUtils.fromCents(Long.parseLong(parts[2]));
            BigDecimal lineDiscount = MoneyUtils.fromCents(Long.parseLong(parts[3]));
            items.add(new CartItem(productRepository.findById(c, productId), quantity, unitPrice, lineDiscount));
        }
        return new SuspendedSaleDraft(customer, notes, items);
    }

    /**
     * Finds the highest folio of the current year and adds one, giving SUS-<year>-NNNNNN. Because
     * the LIKE pattern is limited to this year, numbering restarts at 000001 when the year
     * changes.
     */
    private String nextFolio(Connection c) throws SQLException {
        String year = String.valueOf(LocalDate.now().getYear());
        String like = "SUS-" + year + "-%";
        try (PreparedStatement ps = c.prepareStatement("SELECT folio FROM suspended_sales WHERE folio LIKE ? ORDER BY folio DESC LIMIT 1")) {
            ps.setString(1, like);
            try (ResultSet rs = ps.executeQuery()) {
                int next = 1;
                if (rs.next()) {
                    String current = rs.getString(1);
                    // Parses the digits after the last '-'; if the highest folio ends in 000041,
                    // next becomes 42.
                    next = Integer.parseInt(current.substring(current.lastIndexOf('-') + 1)) + 1;
                }
                // Zero-padding to six digits makes text order match numeric order, which the ORDER
                // BY folio DESC above depends on; 42 becomes 000042.
                return "SUS-" + year + "-" + String.format("%06d", next);
            }
        }
    }
}
