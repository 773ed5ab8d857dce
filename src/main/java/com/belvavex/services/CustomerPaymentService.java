/*
 * Records customer payments against a customer's balance and lists a customer's past payments, and
 * both calls first require the customers.manage permission. register checks the amount and reads
 * the logged-in user from the session. It ties a cash payment to that user's open cash session, if
 * there is one, and has the repository store the payment and return the folio. It then writes an
 * audit entry keyed by that folio.
 */
package com.belvavex.services;

import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.CashSession;
import com.belvavex.models.Customer;
import com.belvavex.models.CustomerPayment;
import com.belvavex.models.User;
import com.belvavex.repositories.CashRepository;
import com.belvavex.repositories.CustomerPaymentRepository;
import com.belvavex.session.SessionManager;

import java.math.BigDecimal;
import java.util.List;

public class CustomerPaymentService {
    private final CustomerPaymentRepository repository = new CustomerPaymentRepository();
    private final CashRepository cashRepository = new CashRepository();
    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();

    /**
     * Registers a payment on the customer's balance and returns its folio. A cash payment goes
     * into the user's open cash session when there is one.
     */
    public String register(Customer customer, BigDecimal amount, String method, String reference, String notes) {
        permissions.require("customers.manage");
        // A null, zero or negative amount is refused before anything is read or written; signum is
        // 0 for 0.00 as well, so that is refused too.
        if (amount == null || amount.signum() <= 0) {
            throw new ValidationException(List.of("El importe del abono debe ser mayor a cero."));
        }
        User user = SessionManager.requireUser();
        // Only the exact method string "EFECTIVO" triggers the session lookup; any other method,
        // or a user with no open session, stores a null session id.
        Long cashSessionId = "EFECTIVO".equals(method)
                ? cashRepository.openSessionForUser(user.id()).map(CashSession::id).orElse(null)
                : null;
        String folio = repository.register(customer.id(), amount, method, reference, notes, user.id(), cashSessionId);
        // Reached only after the repository returns a folio, so a failed insert leaves no OK audit
        // entry.
        audit.log("PAYMENT", "Clientes", "customer_payments", folio, "Abono de cliente: " + customer.displayName() + " $" + amount, "OK");
        return folio;
    }

    public List<CustomerPayment> history(Customer customer) {
        permissions.require("customers.manage");
        return repository.history(customer.id());
    }
}
