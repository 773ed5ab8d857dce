/*
 * Reads and writes measurement units in the units table, each with a name, abbreviation,
 * conversion group and factor to the base unit. Each public call opens its own connection from
 * Database. Reads build Unit records through map, and writes go through save, which chooses insert
 * or update by id. Any SQLException becomes DatabaseException, and the write messages ask the user
 * to check for a duplicate.
 */
package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.Unit;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class UnitRepository {
    /**
     * Returns every unit with active = 1, ordered by name, with no row limit.
     */
    public List<Unit> active() {
        String sql = "SELECT id, name, abbreviation, unit_group, factor_to_base, active FROM units WHERE active = 1 ORDER BY name";
        try (Connection c = Database.getConnection(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(sql)) {
            List<Unit> units = new ArrayList<>();
            while (rs.next()) units.add(map(rs));
            return units;
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar unidades.", e);
        }
    }

    /**
     * Matches the trimmed query as a substring of name or abbreviation. A null query becomes "%%",
     * which matches any non-null value. Active units sort first, and the result is capped at 200.
     */
    public List<Unit> search(String query) {
        String filter = "%" + (query == null ? "" : query.trim()) + "%";
        String sql = "SELECT id, name, abbreviation, unit_group, factor_to_base, active FROM units WHERE name LIKE ? OR abbreviation LIKE ? ORDER BY active DESC, name LIMIT 200";
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, filter);
            ps.setString(2, filter);
            try (ResultSet rs = ps.executeQuery()) {
                List<Unit> units = new ArrayList<>();
                while (rs.next()) units.add(map(rs));
                return units;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar unidades.", e);
        }
    }

    /**
     * An id of 0 means a new unit, which is inserted and its generated id returned; otherwise the
     * row is updated and the unit's own id is returned.
     */
    public long save(Unit unit) {
        if (unit.id() == 0) return insert(unit);
        update(unit);
        return unit.id();
    }

    /**
     * Stores the flag as 1 or 0 and stamps updated_at; an id with no row changes nothing and
     * raises no error.
     */
    public void setActive(long id, boolean active) {
        String sql = "UPDATE units SET active = ?, updated_at = ? WHERE id = ?";
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, active ? 1 : 0);
            ps.setString(2, LocalDateTime.now().toString());
            ps.setLong(3, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo cambiar el estado de la unidad.", e);
        }
    }

    /**
     * Trims name, abbreviation and group before storing, writes the factor as a BigDecimal, and
     * sets created_at and updated_at to the same moment.
     */
    private long insert(Unit unit) {
        String sql = "INSERT INTO units(name, abbreviation, unit_group, factor_to_base, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?)";
        String now = LocalDateTime.now().toString();
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, unit.name().trim());
            ps.setString(2, unit.abbreviation().trim());
            ps.setString(3, unit.conversionGroup().trim());
            ps.setBigDecimal(4, unit.factorToBase());
            ps.setString(5, now);
            ps.setString(6, now);
            ps.executeUpdate();
            // Returns the id the database generated for the new row.
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo guardar la unidad. Verifica que no exista duplicada.", e);
        }
    }

    private void update(Unit unit) {
        // Overwrites the four descriptive columns and updated_at for the given id; created_at and
        // active keep their stored values.
        String sql = "UPDATE units SET name = ?, abbreviation = ?, unit_group = ?, factor_to_base = ?, updated_at = ? WHERE id = ?";
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setString(1, unit.name().trim());
            ps.setString(2, unit.abbreviation().trim());
            ps.setString(3, unit.conversionGroup().trim());
            ps.setBigDecimal(4, unit.factorToBase());
            ps.setString(5, LocalDateTime.now().toString());
            ps.setLong(6, unit.id());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo actualizar la unidad. Verifica que no exista duplicada.", e);
        }
    }

    /**
     * The unit_group column fills the record's conversion group, and only an active value of 1
     * reads as true.
     */
    private Unit map(ResultSet rs) throws SQLException {
        return new Unit(rs.getLong("id"), rs.getString("name"), rs.getString("abbreviation"),
                rs.getString("unit_group"), rs.getBigDecimal("factor_to_base"),
                rs.getInt("active") == 1);
    }
}
