package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.utils.NetworkUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.time.LocalDateTime;

/**
 * Records every login attempt, successful or not, with the machine it came from.
 */
public class LoginAttemptRepository {
    /**
     * The username is stored as typed, so attempts with unknown users are kept too.
     */
    public void save(String username, boolean success, String message) {
        String sql = """
                INSERT INTO login_attempts(username, success, message, attempted_at, workstation, local_ip)
                VALUES (?, ?, ?, ?, ?, ?)
                """;
        // Each attempt opens its own connection and is written on its own, apart from any other
        // transaction.
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, username);
            // SQLite has no boolean type, so success is stored as 1 or 0.
            ps.setInt(2, success ? 1 : 0);
            ps.setString(3, message);
            // ISO-8601 text from LocalDateTime.toString, the same format the audit entries use.
            ps.setString(4, LocalDateTime.now().toString());
            ps.setString(5, NetworkUtils.workstation());
            ps.setString(6, NetworkUtils.localIp());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo registrar el intento de acceso.", e);
        }
    }
}
