/*
 * Guards product operations with permission checks, then delegates storage to ProductRepository
 * and records changes through AuditService. Reads need products.view, writes need products.manage,
 * and saves are validated field by field before anything is stored.
 */
package com.belvavex.services;

import com.belvavex.models.Product;
import com.belvavex.repositories.ProductRepository;
import com.belvavex.validators.ProductValidator;

import java.util.List;

public class ProductService {
    private final ProductRepository repository = new ProductRepository();
    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();

    public List<Product> search(String query) {
        this.permissions.require("products.view");
        return this.repository.search(query);
    }

    public Product findExactCode(String code) {
        this.permissions.require("products.view");
        // A null or blank code returns null without a repository query; any other code is trimmed
        // before the exact match.
        return code != null && !code.isBlank() ? this.repository.findByExactCode(code.trim()) : null;
    }

    public void save(Product product) {
        this.permissions.require("products.manage");
        ProductValidator.validate(product.internalCode(), product.barcode(), product.sku(), product.name(), product.category(), product.unit(), product.purchasePrice(), product.salePrice(), product.wholesalePrice(), product.stock(), product.minStock(), product.maxStock());
        long id = this.repository.save(product);
        // The action is chosen from the incoming id, where 0 means a new product and is logged as
        // CREATE. The logged record id is the one returned by the repository, because a new
        // product's id exists only after it is saved.
        this.audit.log(product.id() == 0L ? "CREATE" : "UPDATE", "Productos", "products", String.valueOf(id), "Producto guardado: " + product.name(), "OK");
    }

    public void setActive(Product product, boolean active) {
        this.permissions.require("products.manage");
        this.repository.setActive(product.id(), active);
        this.audit.log(active ? "REACTIVATE" : "DEACTIVATE", "Productos", "products", String.valueOf(product.id()), "Cambio de estado de producto.", "OK");
    }
}
