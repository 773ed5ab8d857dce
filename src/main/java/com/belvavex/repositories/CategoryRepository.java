/*
 * Stores and lists product categories, each with a name, color, icon and an active flag kept as 1
 * or 0. save sends a record to insert or update according to its id. Both trim the text fields,
 * stamp updated_at and use their own connection. setActive flips the flag without deleting the
 * row. search and active both build their results through map, and every SQLException is rethrown
 * as DatabaseException.
 */
package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.Category;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

public class CategoryRepository
{
    /**
     * Matches names containing the query anywhere. A null or blank query becomes the pattern %%,
     * which lists every category with active ones first, then by name, capped at 200. Any % or _
     * typed in the query acts as a LIKE wildcard.
     */
    public List<Category> search(String query)
    {
        String filter = "%" + (query == null ? "" : query.trim()) + "%";
        String sql = "SELECT id, name, color, icon, active FROM categories WHERE name LIKE ? ORDER BY active DESC, name LIMIT 200";
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setString(1, filter);
            try (ResultSet rs = ps.executeQuery())
            {
                List<Category> categories = new ArrayList<>();
                while (rs.next())
                    categories.add(map(rs));
                return categories;
            }
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudieron consultar categorias.", e);
        }
    }

    /**
     * Returns only rows whose flag is exactly 1, sorted by name and without a row limit.
     */
    public List<Category> active()
    {
        String sql = "SELECT id, name, color, icon, active FROM categories WHERE active = 1 ORDER BY name";
        try (Connection c = Database.getConnection(); Statement statement = c.createStatement(); ResultSet rs = statement.executeQuery(sql))
        {
            List<Category> categories = new ArrayList<>();
            while (rs.next())
                categories.add(map(rs));
            return categories;
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudieron consultar categorias activas.", e);
        }
    }

    /**
     * Returns the stored category's id: the generated key for a new record, or the unchanged id
     * after an update.
     */
    public long save(Category category)
    {
        // An id of 0 marks a category that has not been stored yet
        if (category.id() == 0)
            return insert(category);
        update(category);
        return category.id();
    }

    /**
     * Deactivating keeps the row, so search still returns it with active false.
     */
    public void setActive(long id, boolean active)
    {
        String sql = "UPDATE categories SET active = ?, updated_at = ? WHERE id = ?";
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setInt(1, active ? 1 : 0);
            ps.setString(2, LocalDateTime.now().toString());
            ps.setLong(3, id);
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudo cambiar el estado de la categoria.", e);
        }
    }

    /**
     * The active column is not set here, so the database supplies its value, and the new id is
     * read from the generated key. name, color and icon must be non-null because trim is called on
     * each. Any failure surfaces as DatabaseException, whose message suggests a duplicate.
     */
    private long insert(Category category)
    {
        String sql = "INSERT INTO categories(name, color, icon, created_at, updated_at) VALUES (?, ?, ?, ?, ?)";
        String now = LocalDateTime.now().toString();
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
        {
            ps.setString(1, category.name().trim());
            ps.setString(2, category.color().trim());
            ps.setString(3, category.icon().trim());
            ps.setString(4, now);
            ps.setString(5, now);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys())
            {
                keys.next();
                return keys.getLong(1);
            }
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudo guardar la categoria. Verifica que no exista duplicada.", e);
        }
    }

    /**
     * An id with no matching row updates nothing and raises no error; the active flag is never
     * changed here.
     */
    private void update(Category category)
    {
        String sql = "UPDATE categories SET name = ?, color = ?, icon = ?, updated_at = ? WHERE id = ?";
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setString(1, category.name().trim());
            ps.setString(2, category.color().trim());
            ps.setString(3, category.icon().trim());
            ps.setString(4, LocalDateTime.now().toString());
            ps.setLong(5, category.id());
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudo actualizar la categoria. Verifica que no exista duplicada.", e);
        }
    }

    /**
     * Any stored active value other than 1 maps to false.
     */
    private Category map(ResultSet rs) throws SQLException
    {
        return new Category(rs.getLong("id"), rs.getString("name"), rs.getString("color"), rs.getString("icon"), rs.getInt("active") == 1);
    }
}
