/*
 * Reads and writes the single business settings row with id 1. get maps its columns into
 * BusinessSettings and turns the stored max-discount integer back into a two-decimal percentage.
 * save writes every field in one UPDATE, scales the percentage the other way, defaults the ticket
 * width and stamps updated_at. SQL failures become DatabaseException.
 */
package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.BusinessSettings;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDateTime;

public class SettingsRepository {
    public BusinessSettings get() {
        try (Connection c = Database.getConnection();
             PreparedStatement ps = c.prepareStatement("SELECT commercial_name, rfc, address, phone, email, ticket_message, return_policy, max_discount_percent_no_auth, default_printer, ticket_width_mm, backup_path, tax_regime, fiscal_zip_code FROM business_settings WHERE id = 1");
             ResultSet rs = ps.executeQuery()) {
            // The row with id 1 is expected to exist; reading continues from here without testing
            // what next() returned.
            rs.next();
            // max_discount_percent_no_auth is kept in hundredths of a percent: a stored 1250
            // becomes 12.50 through BigDecimal.valueOf(unscaled, 2).
            return new BusinessSettings(
                    rs.getString("commercial_name"),
                    rs.getString("rfc"),
                    rs.getString("address"),
                    rs.getString("phone"),
                    rs.getString("email"),
                    rs.getString("ticket_message"),
                    rs.getString("return_policy"),
                    BigDecimal.valueOf(rs.getLong("max_discount_percent_no_auth"), 2),
                    rs.getString("default_printer"),
                    rs.getInt("ticket_width_mm"),
                    rs.getString("backup_path"),
                    rs.getString("tax_regime"),
                    rs.getString("fiscal_zip_code"));
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo consultar configuracion.", e);
        }
    }

    /**
     * Only updates the id 1 row. If that row is missing, executeUpdate changes nothing and no
     * error is raised.
     */
    public void save(BusinessSettings settings) {
        String sql = """
                UPDATE business_settings
                SET commercial_name = ?, rfc = ?, address = ?, phone = ?, email = ?, ticket_message = ?, return_policy = ?,
                    max_discount_percent_no_auth = ?, default_printer = ?, ticket_width_mm = ?, backup_path = ?,
                    tax_regime = ?, fiscal_zip_code = ?, updated_at = ?
                WHERE id = 1
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, settings.commercialName());
            ps.setString(2, settings.rfc());
            ps.setString(3, settings.address());
            ps.setString(4, settings.phone());
            ps.setString(5, settings.email());
            ps.setString(6, settings.ticketMessage());
            ps.setString(7, settings.returnPolicy());
            BigDecimal maxDiscount = settings.maxDiscountPercentWithoutAuth() == null
                    ? BigDecimal.ZERO
                    : settings.maxDiscountPercentWithoutAuth();
            // A null percentage is saved as 0. The value is rounded half-up to two decimals and
            // shifted to an integer, so 12.345 becomes 12.35 and then 1235, the inverse of get.
            // longValueExact throws ArithmeticException if the result does not fit in a long.
            ps.setLong(8, maxDiscount.setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact());
            ps.setString(9, settings.defaultPrinter());
            // A zero or negative width is stored as 80.
            ps.setInt(10, settings.ticketWidthMm() <= 0 ? 80 : settings.ticketWidthMm());
            ps.setString(11, settings.backupPath());
            ps.setString(12, settings.taxRegime());
            ps.setString(13, settings.fiscalZipCode());
            // updated_at is local time as ISO text from LocalDateTime.toString.
            ps.setString(14, LocalDateTime.now().toString());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo guardar configuracion.", e);
        }
    }
}
