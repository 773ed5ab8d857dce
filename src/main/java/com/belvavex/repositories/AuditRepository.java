/*
 * Writes audit entries and reads back the newest ones, each method on its own connection from
 * Database, closed when the call ends. The connection is left in auto-commit, so an entry is
 * committed at once and does not join any caller's transaction. log fills the twelve columns in
 * statement order and stamps the current local time, and latest maps five of those columns into
 * AuditLog records. SQL failures are rethrown as DatabaseException with a message for the user.
 */
package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.AuditLog;
import com.belvavex.utils.NetworkUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Appends to and reads the audit trail; entries are never updated or deleted.
 */
public class AuditRepository {
    /**
     * A null userId is stored as NULL (actions with nobody logged in); the workstation name and
     * local IP of this machine are added to every entry.
     */
    public void log(Long userId, String action, String module, String entity, String entityId,
                    String description, String oldValue, String newValue, String result) {
        String sql = """
                INSERT INTO audit_logs(user_id, action, module, entity, entity_id, description, old_value, new_value, created_at, workstation, local_ip, result)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            if (userId == null) {
                ps.setNull(1, java.sql.Types.INTEGER);
            } else {
                ps.setLong(1, userId);
            }
            ps.setString(2, action);
            ps.setString(3, module);
            ps.setString(4, entity);
            ps.setString(5, entityId);
            ps.setString(6, description);
            ps.setString(7, oldValue);
            ps.setString(8, newValue);
            // Stored as ISO text from LocalDateTime.toString, the form that latest reads back with
            // LocalDateTime.parse.
            ps.setString(9, LocalDateTime.now().toString());
            ps.setString(10, NetworkUtils.workstation());
            ps.setString(11, NetworkUtils.localIp());
            ps.setString(12, result);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo registrar la auditoria.", e);
        }
    }

    /**
     * Returns at most the 500 newest entries, newest first.
     */
    public List<AuditLog> latest() {
        // id DESC breaks ties between entries with the same created_at text, so their order stays
        // fixed.
        String sql = "SELECT created_at, action, module, description, result FROM audit_logs ORDER BY created_at DESC, id DESC LIMIT 500";
        try (Connection c = Database.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            List<AuditLog> logs = new ArrayList<>();
            while (rs.next()) {
                // A created_at value not in LocalDateTime's ISO form makes parse throw, and that
                // exception is not turned into a DatabaseException.
                logs.add(new AuditLog(LocalDateTime.parse(rs.getString("created_at")), rs.getString("action"),
                        rs.getString("module"), rs.getString("description"), rs.getString("result")));
            }
            return logs;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo consultar la auditoria.", e);
        }
    }
}
