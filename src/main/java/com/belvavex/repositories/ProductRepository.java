package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.Category;
import com.belvavex.models.Product;
import com.belvavex.models.Unit;
import com.belvavex.utils.MoneyUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Stores products with their category and unit. Prices are integer cents and stock, minimum and
 * maximum are integer thousandths.
 */
public class ProductRepository {
    /**
     * The joined columns are aliased so map can read them by name alongside p.*. The inner JOINs
     * drop any product whose category or unit row does not exist.
     */
    private static final String SELECT = """
            SELECT p.*,
                   c.name category_name, c.color category_color, c.icon category_icon, c.active category_active,
                   u.name unit_name, u.abbreviation unit_abbreviation, u.unit_group, u.factor_to_base, u.active unit_active
            FROM products p
            JOIN categories c ON c.id = p.category_id
            JOIN units u ON u.id = p.unit_id
            """;

    /**
     * Substring match on name and codes; a null query matches everything. Inactive products are
     * included (after the active ones) and there is no row limit, since reports filter the full
     * list.
     */
    public List<Product> search(String query) {
        // A null or blank query becomes "%%", which matches every product whose name is set; bind
        // always writes a name. A % or _ in the query acts as a wildcard.
        String filter = "%" + (query == null ? "" : query.trim()) + "%";
        String sql = SELECT + """
                WHERE p.name LIKE ? OR p.internal_code LIKE ? OR p.barcode LIKE ? OR p.sku LIKE ?
                ORDER BY p.active DESC, p.name
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 1; i <= 4; i++) {
                ps.setString(i, filter);
            }
            try (ResultSet rs = ps.executeQuery()) {
                List<Product> products = new ArrayList<>();
                while (rs.next()) {
                    products.add(map(rs));
                }
                return products;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudieron consultar productos.", e);
        }
    }

    /**
     * Exact match on internal code, barcode or sku among active products, so a deactivated product
     * cannot be scanned into a sale; null when nothing matches.
     */
    public Product findByExactCode(String code) {
        // If one code matches different products in different columns, for example one product's
        // barcode equal to another's sku, LIMIT 1 returns one of them in no defined order.
        String sql = SELECT + "WHERE p.active = 1 AND (p.internal_code = ? OR p.barcode = ? OR p.sku = ?) LIMIT 1";
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            // The same code is bound to all three columns. A null code matches nothing, because "=
            // NULL" is never true.
            ps.setString(1, code);
            ps.setString(2, code);
            ps.setString(3, code);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo buscar el producto.", e);
        }
    }

    /**
     * Reads on the caller's connection, so inside a transaction it sees that transaction's stock;
     * null when the id does not exist.
     */
    public Product findById(Connection c, long id) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(SELECT + "WHERE p.id = ?")) {
            ps.setLong(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? map(rs) : null;
            }
        }
    }

    /**
     * Sets the absolute stock in thousandths on the caller's connection; the caller commits it
     * with the rest of its transaction.
     */
    public void updateStock(Connection c, long id, long newStockMillis) throws SQLException {
        // Writes an absolute value rather than adding to the stock. Callers compute it from a
        // stock read on the same connection, as PurchaseRepository does.
        try (PreparedStatement ps = c.prepareStatement("UPDATE products SET stock_quantity = ?, updated_at = ? WHERE id = ?")) {
            ps.setLong(1, newStockMillis);
            ps.setString(2, LocalDateTime.now().toString());
            ps.setLong(3, id);
            ps.executeUpdate();
        }
    }

    public long save(Product product) {
        // An id of 0 inserts and returns the generated id; any other id updates that row.
        if (product.id() == 0) {
            return insert(product);
        }
        // Unlike updateStock, update also rewrites stock_quantity and active from the product
        // object.
        update(product);
        return product.id();
    }

    public void setActive(long id, boolean active) {
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement("UPDATE products SET active = ?, updated_at = ? WHERE id = ?")) {
            ps.setInt(1, active ? 1 : 0);
            ps.setString(2, LocalDateTime.now().toString());
            ps.setLong(3, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo cambiar el estado del producto.", e);
        }
    }

    private long insert(Product product) {
        String sql = """
                INSERT INTO products(internal_code, barcode, sku, name, description, category_id, unit_id, purchase_price, sale_price,
                                     wholesale_price, stock_quantity, min_stock, max_stock, bulk_product, active, created_at, updated_at)
                VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
                """;
        String now = LocalDateTime.now().toString();
        // RETURN_GENERATED_KEYS makes the new row id readable from getGeneratedKeys.
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            bind(product, ps);
            ps.setString(16, now);
            ps.setString(17, now);
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys()) {
                keys.next();
                return keys.getLong(1);
            }
        } catch (SQLException e) {
            // Every SQLException gets this message, including the UNIQUE violation raised by a
            // repeated code.
            throw new DatabaseException("No se pudo guardar el producto. Verifica que los codigos no esten duplicados.", e);
        }
    }

    private void update(Product product) {
        String sql = """
                UPDATE products SET internal_code = ?, barcode = ?, sku = ?, name = ?, description = ?, category_id = ?, unit_id = ?,
                                    purchase_price = ?, sale_price = ?, wholesale_price = ?, stock_quantity = ?, min_stock = ?, max_stock = ?,
                                    bulk_product = ?, active = ?, updated_at = ?
                WHERE id = ?
                """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql)) {
            bind(product, ps);
            ps.setString(16, LocalDateTime.now().toString());
            ps.setLong(17, product.id());
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new DatabaseException("No se pudo actualizar el producto. Verifica que los codigos no esten duplicados.", e);
        }
    }

    /**
     * Fills placeholders 1 to 15 in the column order shared by insert and update. Blank barcode
     * and sku become NULL, because both columns are UNIQUE and SQLite allows many NULLs but only
     * one empty string.
     */
    private void bind(Product product, PreparedStatement ps) throws SQLException {
        // Internal code and name must not be null; they are trimmed but never turned into NULL.
        ps.setString(1, product.internalCode().trim());
        ps.setString(2, trim(product.barcode()));
        ps.setString(3, trim(product.sku()));
        ps.setString(4, product.name().trim());
        ps.setString(5, trim(product.description()));
        ps.setLong(6, product.category().id());
        ps.setLong(7, product.unit().id());
        // Prices go in as cents, so 12.50 is stored as 1250.
        ps.setLong(8, MoneyUtils.toCents(product.purchasePrice()));
        ps.setLong(9, MoneyUtils.toCents(product.salePrice()));
        if (product.wholesalePrice() == null) {
            ps.setNull(10, java.sql.Types.INTEGER);
        } else {
            ps.setLong(10, MoneyUtils.toCents(product.wholesalePrice()));
        }
        // Quantities go in as thousandths, so a stock of 1.25 is stored as 1250.
        ps.setLong(11, MoneyUtils.quantityToMillis(product.stock()));
        ps.setLong(12, MoneyUtils.quantityToMillis(product.minStock()));
        if (product.maxStock() == null) {
            ps.setNull(13, java.sql.Types.INTEGER);
        } else {
            ps.setLong(13, MoneyUtils.quantityToMillis(product.maxStock()));
        }
        // Booleans are stored as 1 or 0.
        ps.setInt(14, product.bulkProduct() ? 1 : 0);
        ps.setInt(15, product.active() ? 1 : 0);
    }

    /**
     * Category and unit are built the same way CategoryRepository and UnitRepository map their
     * rows. getObject is checked for the optional columns because getLong turns NULL into 0.
     */
    private Product map(ResultSet rs) throws SQLException {
        Category category = new Category(rs.getLong("category_id"), rs.getString("category_name"),
                rs.getString("category_color"), rs.getString("category_icon"), rs.getInt("category_active") == 1);
        Unit unit = new Unit(rs.getLong("unit_id"), rs.getString("unit_name"), rs.getString("unit_abbreviation"),
                rs.getString("unit_group"), rs.getBigDecimal("factor_to_base"), rs.getInt("unit_active") == 1);
        BigDecimal wholesalePrice = rs.getObject("wholesale_price") == null ? null : MoneyUtils.fromCents(rs.getLong("wholesale_price"));
        BigDecimal maxStock = rs.getObject("max_stock") == null ? null : MoneyUtils.quantityFromMillis(rs.getLong("max_stock"));
        return new Product(
                rs.getLong("id"),
                rs.getString("internal_code"),
                rs.getString("barcode"),
                rs.getString("sku"),
                rs.getString("name"),
                rs.getString("description"),
                category,
                unit,
                MoneyUtils.fromCents(rs.getLong("purchase_price")),
                MoneyUtils.fromCents(rs.getLong("sale_price")),
                wholesalePrice,
                MoneyUtils.quantityFromMillis(rs.getLong("stock_quantity")),
                MoneyUtils.quantityFromMillis(rs.getLong("min_stock")),
                maxStock,
                rs.getInt("bulk_product") == 1,
                rs.getInt("active") == 1);
    }

    /**
     * Blank text becomes NULL, so the UNIQUE barcode and sku columns can hold many products with
     * no code.
     */
    private String trim(String value) {
        return value == null || value.trim().isEmpty() ? null : value.trim();
    }
}
