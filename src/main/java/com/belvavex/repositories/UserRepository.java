/*
 * Reads and updates user accounts, their roles and their permission codes through JDBC. Each
 * public call opens its own connection from Database and closes it before returning. A lookup
 * builds a User with its role and its combined permission set on one connection, while writes go
 * through a shared helper that binds parameters in order. Timestamps are stored as ISO text from
 * LocalDateTime.toString and read back with parseDateTime, flags are stored as 1 or 0, and any
 * SQLException is rethrown as a DatabaseException.
 */
package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.AppUser;
import com.belvavex.models.PermissionRow;
import com.belvavex.models.Role;
import com.belvavex.models.User;
import com.belvavex.utils.PasswordHasher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

public class UserRepository {
    public Optional<User> findByUsername(String username) {
        // Both sides are lowercased, so "Admin" and "admin" find the same row.
        return findByCondition("lower(u.username) = lower(?)", username);
    }

    public Optional<User> findById(long id) {
        return findByCondition("u.id = ?", id);
    }

    /**
     * The condition goes into the WHERE clause and must hold exactly one placeholder, which is
     * bound to parameter. If several rows match, only the first one read is used.
     */
    private Optional<User> findByCondition(String condition, Object parameter) {
        String sql = """
            SELECT u.*, r.name role_name, r.description role_description
            FROM users u
            JOIN roles r ON r.id = u.role_id
            WHERE %s
            """.formatted(condition);
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setObject(1, parameter);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return Optional.empty();
                }
                // The id is read first because findPermissions needs it and runs on this same open
                // connection while the result set is still open.
                long userId = rs.getLong("id");
                // role_name and role_description come from the aliases in the join, so the role is
                // built without a second query.
                Role role = new Role(rs.getLong("role_id"), rs.getString("role_name"), rs.getString("role_description"));
                // Flag columns are integers where only 1 reads as true, and both timestamp columns
                // go through parseDateTime, so an empty value becomes null.
                return Optional.of(new User(
                    userId,
                    rs.getString("username"),
                    rs.getString("password_hash"),
                    rs.getString("full_name"),
                    rs.getString("email"),
                    rs.getString("phone"),
                    rs.getString("job_title"),
                    role,
                    rs.getInt("active") == 1,
                    parseDateTime(rs.getString("locked_until")),
                    rs.getInt("failed_attempts"),
                    rs.getInt("must_change_password") == 1,
                    parseDateTime(rs.getString("last_access_at")),
                    findPermissions(c, userId)
                ));
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo consultar el usuario.", e);
        }
    }

    public void recordSuccessfulLogin(long userId) {
        // A successful login clears the failure counter and any lock, and stamps both last access
        // and update time with the current time.
        execute("""
            UPDATE users
            SET failed_attempts = 0, locked_until = NULL, last_access_at = ?, updated_at = ?
            WHERE id = ?
            """, LocalDateTime.now().toString(), LocalDateTime.now().toString(), userId);
    }

    /**
     * The caller computes the new count and the lock time; a null lockedUntil clears the lock
     * column.
     */
    public void recordFailedLogin(long userId, int attempts, LocalDateTime lockedUntil) {
        execute("UPDATE users SET failed_attempts = ?, locked_until = ?, updated_at = ? WHERE id = ?",
            attempts, lockedUntil == null ? null : lockedUntil.toString(), LocalDateTime.now().toString(), userId);
    }

    /**
     * Takes a password that is already hashed, and also clears the forced-change flag, the failure
     * counter and the lock.
     */
    public void updatePassword(long userId, String passwordHash) {
        execute("""
            UPDATE users SET password_hash = ?, must_change_password = 0,
            failed_attempts = 0, locked_until = NULL, updated_at = ? WHERE id = ?
            """, passwordHash, LocalDateTime.now().toString(), userId);
    }

    public List<AppUser> searchUsers(String query) {
        // The trimmed query is wrapped for a substring LIKE match, so "ana" becomes "%ana%". A
        // null or blank query becomes "%%" and matches every user.
        String filter = "%" + (query == null ? "" : query.trim()) + "%";
        // active DESC lists active users (1) before inactive ones (0), then orders by name, with
        // at most 300 rows.
        String sql = """
            SELECT u.id, u.username, u.full_name, r.name role_name, u.active, u.locked_until
            FROM users u
            JOIN roles r ON r.id = u.role_id
            WHERE u.username LIKE ? OR u.full_name LIKE ?
            ORDER BY u.active DESC, u.full_name
            LIMIT 300
            """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, filter);
            ps.setString(2, filter);
            try (ResultSet rs = ps.executeQuery()) {
                List<AppUser> users = new ArrayList<>();
                while (rs.next()) {
                    LocalDateTime lockedUntil = parseDateTime(rs.getString("locked_until"));
                    // A user counts as locked only while the stored time lies in the future, so an
                    // expired lock reads as unlocked without any write.
                    users.add(new AppUser(
                        rs.getLong("id"),
                        rs.getString("username"),
                        rs.getString("full_name"),
                        rs.getString("role_name"),
                        rs.getInt("active") == 1,
                        lockedUntil != null && lockedUntil.isAfter(LocalDateTime.now())
                    ));
                }
                return users;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar usuarios.", e);
        }
    }

    /**
     * Unlike updatePassword and resetPassword, this takes the plain password and hashes it here;
     * every new user starts with must_change_password = 1.
     */
    public long createUser(String username, String fullName, String password, String roleName) {
        // role_id comes from a subquery on the role name, so an unknown name yields NULL there.
        String sql = """
            INSERT INTO users(username, password_hash, full_name, role_id, must_change_password, created_at, updated_at)
            VALUES (?, ?, ?, (SELECT id FROM roles WHERE name = ?), 1, ?, ?)
            """;
        String now = LocalDateTime.now().toString();
        try (Connection c = Database.getConnection();
             PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            // username and fullName are trimmed, so a null argument throws before any SQL runs.
            ps.setString(1, username.trim());
            ps.setString(2, PasswordHasher.hash(password));
            ps.setString(3, fullName.trim());
            ps.setString(4, roleName);
            ps.setString(5, now);
            ps.setString(6, now);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                // Reads a single generated key, taken as the new user's id.
                keys.next();
                return keys.getLong(1);
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo crear el usuario. Revisa usuario duplicado y rol.", e);
        }
    }

    public void update(long userId, String fullName, String roleName) {
        // An unknown roleName makes the subquery set role_id to NULL.
        execute("""
            UPDATE users SET full_name = ?, role_id = (SELECT id FROM roles WHERE name = ?), updated_at = ? WHERE id = ?
            """, fullName.trim(), roleName, LocalDateTime.now().toString(), userId);
    }

    /**
     * Works like updatePassword except that it sets must_change_password to 1, so the user must
     * choose a new password at the next login.
     */
    public void resetPassword(long userId, String passwordHash) {
        execute("""
            UPDATE users SET password_hash = ?, must_change_password = 1,
            failed_attempts = 0, locked_until = NULL, updated_at = ? WHERE id = ?
            """, passwordHash, LocalDateTime.now().toString(), userId);
    }

    public void setActive(long userId, boolean active) {
        execute("UPDATE users SET active = ?, updated_at = ? WHERE id = ?",
            active ? 1 : 0, LocalDateTime.now().toString(), userId);
    }

    public void lock(long userId) {
        // Sets locked_until twenty years ahead, a lock that lasts until unlock clears it;
        // failed_attempts is left unchanged.
        execute("UPDATE users SET locked_until = ?, updated_at = ? WHERE id = ?",
            LocalDateTime.now().plusYears(20).toString(), LocalDateTime.now().toString(), userId);
    }

    public void unlock(long userId) {
        // Clears both the lock and the failure counter, so the next wrong password counts from one
        // again.
        execute("UPDATE users SET locked_until = NULL, failed_attempts = 0, updated_at = ? WHERE id = ?",
            LocalDateTime.now().toString(), userId);
    }

    public List<PermissionRow> allPermissions() {
        String sql = "SELECT code, module, description FROM permissions ORDER BY module, code";
        try (Connection c = Database.getConnection();
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            List<PermissionRow> rows = new ArrayList<>();
            while (rs.next()) {
                rows.add(new PermissionRow(rs.getString("code"), rs.getString("module"), rs.getString("description")));
            }
            return rows;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar los permisos.", e);
        }
    }

    /**
     * Returns only the codes granted directly to the user with allowed = 1, not the codes that
     * come from the role.
     */
    public Set<String> userOverrides(long userId) {
        String sql = """
            SELECT p.code FROM permissions p
            JOIN user_permissions up ON up.permission_id = p.id
            WHERE up.user_id = ? AND up.allowed = 1
            """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                Set<String> codes = new HashSet<>();
                while (rs.next()) codes.add(rs.getString("code"));
                return codes;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar los permisos del usuario.", e);
        }
    }

    public void grantOverride(long userId, String code) {
        // The SELECT yields no row when code matches no permission, so nothing is inserted; OR
        // IGNORE drops a row that conflicts with an existing one.
        String sql = """
            INSERT OR IGNORE INTO user_permissions(user_id, permission_id, allowed)
            SELECT ?, id, 1 FROM permissions WHERE code = ?
            """;
        execute(sql, userId, code);
    }

    public void revokeOverride(long userId, String code) {
        // An unknown code makes the subquery NULL, and permission_id = NULL matches no row, so
        // nothing is deleted.
        String sql = """
            DELETE FROM user_permissions
            WHERE user_id = ? AND permission_id = (SELECT id FROM permissions WHERE code = ?)
            """;
        execute(sql, userId, code);
    }

    private Set<String> findPermissions(Connection c, long userId) throws SQLException {
        // Merges the role's permissions with the user's allowed overrides. UNION and the set both
        // drop duplicates, so a code held both ways appears once.
        String sql = """
            SELECT p.code
            FROM permissions p
            JOIN role_permissions rp ON rp.permission_id = p.id
            JOIN users u ON u.role_id = rp.role_id
            WHERE u.id = ?
            UNION
            SELECT p.code
            FROM permissions p
            JOIN user_permissions up ON up.permission_id = p.id
            WHERE up.user_id = ? AND up.allowed = 1
            """;
        Set<String> permissions = new HashSet<>();
        // Uses the caller's connection and leaves it open for the caller to close.
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setLong(1, userId);
            ps.setLong(2, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    permissions.add(rs.getString("code"));
                }
            }
        }
        return permissions;
    }

    private void execute(String sql, Object... params) {
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // JDBC parameters start at 1, so params[0] binds to the first placeholder; count and
            // order must match the SQL.
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo actualizar el usuario.", e);
        }
    }

    private LocalDateTime parseDateTime(String value) {
        // Null or blank text reads as no date. Any other text must be in LocalDateTime's ISO form,
        // or parse throws.
        return value == null || value.isBlank() ? null : LocalDateTime.parse(value);
    }
}
