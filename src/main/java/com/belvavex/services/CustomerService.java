/*
 * Customer search, saving and activation behind permissions: back-office calls need
 * customers.manage, while the point-of-sale lookups need pos.use. save checks the permission,
 * validates, stores through the repository and then writes an audit entry. setActive changes the
 * status and audits that change as well.
 */
package com.belvavex.services;

import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Customer;
import com.belvavex.repositories.CustomerRepository;
import com.belvavex.validators.UserValidator;

import java.util.ArrayList;
import java.util.List;

public class CustomerService {
    private final CustomerRepository repository = new CustomerRepository();
    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();

    public List<Customer> search(String query) {
        permissions.require("customers.manage");
        return repository.search(query);
    }

    // The point of sale lists and searches only active customers.
    public List<Customer> active() {
        permissions.require("pos.use");
        return repository.active();
    }

    public List<Customer> searchForSale(String query) {
        permissions.require("pos.use");
        return repository.searchActive(query);
    }

    public void save(Customer customer) {
        permissions.require("customers.manage");
        validate(customer);
        long id = repository.save(customer);
        // The audit action is chosen from the id the customer had before saving: 0 means a new
        // record, logged as CREATE under the id the repository returned; any other id is logged as
        // UPDATE.
        audit.log(customer.id() == 0 ? "CREATE" : "UPDATE", "Clientes", "customers", String.valueOf(id), "Cliente guardado: " + customer.displayName(), "OK");
    }

    public void setActive(Customer customer, boolean active) {
        permissions.require("customers.manage");
        repository.setActive(customer.id(), active);
        audit.log(active ? "REACTIVATE" : "DEACTIVATE", "Clientes", "customers", String.valueOf(customer.id()), "Cambio de estado de cliente.", "OK");
    }

    private void validate(Customer customer) {
        List<String> errors = new ArrayList<>();
        // Trimming makes a name of only spaces count as missing.
        if (customer.firstName() == null || customer.firstName().trim().isEmpty()) errors.add("El nombre del cliente es obligatorio.");
        // A null limit means no credit; a given one may not be negative.
        if (customer.creditLimit() != null && customer.creditLimit().signum() < 0) errors.add("El limite de credito debe ser cero o mayor.");
        // Name and limit errors are gathered first and thrown together in one exception, so a form
        // with a blank name and a negative limit shows both messages at once.
        if (!errors.isEmpty()) throw new ValidationException(errors);
        // The e-mail is checked only when name and limit passed and it is not blank, so an empty
        // or missing e-mail is allowed.
        if (customer.email() != null && !customer.email().isBlank()) UserValidator.validateEmail(customer.email());
    }
}
