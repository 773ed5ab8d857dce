/*
 * Checks permissions, validates and calls CategoryRepository for category listing and changes,
 * then writes an audit entry after each successful change. The management list and every write
 * need categories.manage, while the active list for the product form needs only products.view.
 */
package com.belvavex.services;

import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Category;
import com.belvavex.repositories.CategoryRepository;

import java.util.ArrayList;
import java.util.List;

public class CategoryService {
    private final CategoryRepository repository = new CategoryRepository();
    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();

    public List<Category> search(String query) {
        permissions.require("categories.manage");
        return repository.search(query);
    }

    // Selection list of the product form.
    public List<Category> active() {
        permissions.require("products.view");
        return repository.active();
    }

    public void save(Category category) {
        permissions.require("categories.manage");
        validate(category);
        // save runs only after validation passes; if it throws, no audit entry is written.
        long id = repository.save(category);
        // The action is chosen from the id passed in, so 0 gives CREATE, while the logged entity
        // id is the one save returns.
        audit.log(category.id() == 0 ? "CREATE" : "UPDATE", "Categorias", "categories", String.valueOf(id), "Categoria guardada: " + category.name(), "OK");
    }

    public void setActive(Category category, boolean active) {
        permissions.require("categories.manage");
        repository.setActive(category.id(), active);
        // Reactivating and deactivating get separate action names, so the trail shows which way
        // the state changed.
        audit.log(active ? "REACTIVATE" : "DEACTIVATE", "Categorias", "categories", String.valueOf(category.id()), "Cambio de estado de categoria.", "OK");
    }

    private void validate(Category category) {
        List<String> errors = new ArrayList<>();
        if (isBlank(category.name())) errors.add("El nombre de la categoria es obligatorio.");
        // The repository stores color and icon trimmed, so both must be present.
        if (isBlank(category.color())) errors.add("El color es obligatorio.");
        if (isBlank(category.icon())) errors.add("El icono es obligatorio.");
        // Every check runs before throwing, so a form missing all three fields gets three lines in
        // one message.
        if (!errors.isEmpty()) throw new ValidationException(errors);
    }

    private boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
