package com.belvavex.services;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.LocalDate;

/**
 * Folios have the form PREFIX-YEAR-NNNNNN, e.g. COR-2024-000007, and restart at 000001 each year.
 */
public class FolioService {
    /**
     * Returns the folio that follows the highest one of the current year in the table. Nothing is
     * reserved: the table's UNIQUE folio column rejects a second insert of the same value.
     */
    public String previewNext(String prefix, String table) {
        try (Connection c = Database.getConnection()) {
            return next(c, prefix, table);
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo calcular el siguiente folio.", e);
        }
    }

    /**
     * The same on the caller's connection, inside its transaction. The table name is joined into
     * the SQL, so callers pass only fixed names.
     */
    public String next(Connection c, String prefix, String table) throws SQLException {
        // The year comes from the local clock at call time. The first call in a new year finds no
        // match and returns 000001.
        String year = String.valueOf(LocalDate.now().getYear());
        String like = prefix + "-" + year + "-%";
        // Text order equals numeric order only because the number is zero-padded to six digits.
        try (PreparedStatement ps = c.prepareStatement("SELECT folio FROM " + table + " WHERE folio LIKE ? ORDER BY folio DESC LIMIT 1")) {
            ps.setString(1, like);
            try (ResultSet rs = ps.executeQuery()) {
                int next = 1;
                if (rs.next()) {
                    String current = rs.getString(1);
                    // The number is read after the last hyphen. For example, COR-2024-000007 gives
                    // 7, and the result is COR-2024-000008.
                    next = Integer.parseInt(current.substring(current.lastIndexOf('-') + 1)) + 1;
                }
                return prefix + "-" + year + "-" + String.format("%06d", next);
            }
        }
    }
}
