/*
 * Builds sales report figures from completed sales only. Each public method opens its own
 * connection and binds an inclusive day range as ISO text. Integer money and quantity columns are
 * mapped back through MoneyUtils. totals returns one count and sum, productSales groups sold lines
 * per product, and dailyTotals groups sales per calendar day. Any SQLException is rethrown as
 * DatabaseException carrying a Spanish user message.
 */
package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.DailySalesRow;
import com.belvavex.models.ProductSalesRow;
import com.belvavex.models.SalesTotals;
import com.belvavex.utils.MoneyUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

public class ReportRepository {
    /**
     * An aggregate without GROUP BY yields exactly one row even when nothing matches, so the
     * single rs.next() always lands on a row. coalesce turns the NULL sum of an empty range into
     * 0, so a period without completed sales gives count 0 and a zero total.
     */
    public SalesTotals totals(LocalDate from, LocalDate to) {
        String sql = """
                SELECT count(*) cnt, coalesce(sum(total), 0) total
                FROM sales
                WHERE status = 'COMPLETADA' AND date(created_at) BETWEEN ? AND ?
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // LocalDate.toString gives yyyy-MM-dd text, compared against the day part of
            // created_at; BETWEEN includes both ends, and a from later than to matches nothing.
            ps.setString(1, from.toString());
            ps.setString(2, to.toString());
            try (ResultSet rs = ps.executeQuery()) {
                rs.next();
                return new SalesTotals(rs.getInt("cnt"), MoneyUtils.fromCents(rs.getLong("total")));
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo calcular el total de ventas.", e);
        }
    }

    /**
     * Sorted by quantity sold, highest first. name and purchase_price are in the GROUP BY so they
     * can be selected beside the sums. purchase_price comes from the products row as it is now,
     * not from the time of sale, so a cost edit changes past figures built from it.
     */
    public List<ProductSalesRow> productSales(LocalDate from, LocalDate to) {
        String sql = """
                SELECT si.product_id, p.name, p.purchase_price, sum(si.quantity) qty, sum(si.total) revenue
                FROM sale_items si
                JOIN sales s ON s.id = si.sale_id
                JOIN products p ON p.id = si.product_id
                WHERE s.status = 'COMPLETADA' AND date(s.created_at) BETWEEN ? AND ?
                GROUP BY si.product_id, p.name, p.purchase_price
                ORDER BY qty DESC
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, from.toString());
            ps.setString(2, to.toString());
            try (ResultSet rs = ps.executeQuery()) {
                List<ProductSalesRow> rows = new ArrayList<>();
                while (rs.next()) {
                    // sum(si.quantity) and sum(si.total) add the stored integer values, and each
                    // is converted once after summing rather than per line.
                    rows.add(new ProductSalesRow(
                            rs.getLong("product_id"),
                            rs.getString("name"),
                            MoneyUtils.quantityFromMillis(rs.getLong("qty")),
                            MoneyUtils.fromCents(rs.getLong("revenue")),
                            MoneyUtils.fromCents(rs.getLong("purchase_price"))));
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo calcular ventas por producto.", e);
        }
    }

    /**
     * Only days with at least one completed sale produce a row, and gaps are not filled: a week
     * with sales on two days yields two rows, oldest first.
     */
    public List<DailySalesRow> dailyTotals(LocalDate from, LocalDate to) {
        String sql = """
                SELECT date(created_at) day, count(*) cnt, coalesce(sum(total), 0) total
                FROM sales
                WHERE status = 'COMPLETADA' AND date(created_at) BETWEEN ? AND ?
                GROUP BY date(created_at)
                ORDER BY date(created_at)
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, from.toString());
            ps.setString(2, to.toString());
            try (ResultSet rs = ps.executeQuery()) {
                List<DailySalesRow> rows = new ArrayList<>();
                while (rs.next()) {
                    // The day column is yyyy-MM-dd text, which LocalDate.parse reads directly.
                    rows.add(new DailySalesRow(
                            LocalDate.parse(rs.getString("day")),
                            rs.getInt("cnt"),
                            MoneyUtils.fromCents(rs.getLong("total"))));
                }
                return rows;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo calcular la tendencia de ventas.", e);
        }
    }
}
