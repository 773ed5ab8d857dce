/*
 * Searches, lists, saves and toggles suppliers, with each call first checking a permission.
 * Listing active suppliers checks "purchases.manage", while the other calls check
 * "suppliers.manage". Saving runs validation, then persistence, then an audit entry keyed by the
 * id the repository returns.
 */
package com.belvavex.services;

import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Supplier;
import com.belvavex.repositories.SupplierRepository;
import com.belvavex.validators.UserValidator;

import java.util.ArrayList;
import java.util.List;

public class SupplierService {
    private final SupplierRepository repository = new SupplierRepository();
    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();

    public List<Supplier> search(String filter) { permissions.require("suppliers.manage"); return repository.search(filter); }
    public List<Supplier> active() { permissions.require("purchases.manage"); return repository.active(); }
    public void save(Supplier supplier) {
        permissions.require("suppliers.manage");
        validate(supplier);
        long id = repository.save(supplier);
        // CREATE or UPDATE is decided by whether the incoming supplier's id is 0, while the logged
        // id is the one the repository returned.
        audit.log(supplier.id() == 0 ? "CREATE" : "UPDATE", "Proveedores", "suppliers", String.valueOf(id), "Proveedor guardado: " + supplier, "OK");
    }
    public void setActive(Supplier supplier, boolean active) { permissions.require("suppliers.manage"); repository.setActive(supplier.id(), active); }

    private void validate(Supplier supplier) {
        // Rule messages are gathered in a list and thrown together in one ValidationException.
        List<String> errors = new ArrayList<>();
        if (supplier.legalName() == null || supplier.legalName().trim().isEmpty()) errors.add("La razon social es obligatoria.");
        // An absent or blank email is allowed, and only a non-blank email goes through
        // UserValidator.validateEmail.
        if (supplier.email() != null && !supplier.email().isBlank()) UserValidator.validateEmail(supplier.email());
        if (!errors.isEmpty()) throw new ValidationException(errors);
    }
}
