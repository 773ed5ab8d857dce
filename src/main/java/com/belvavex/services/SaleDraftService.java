/*
 * Manages suspended point-of-sale carts: suspending, listing, resuming and discarding them by
 * folio. Every operation needs pos.use, and each change is written to the audit log after the
 * repository call succeeds.
 */
package com.belvavex.services;

import com.belvavex.dto.CartItem;
import com.belvavex.dto.SuspendedSaleDraft;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Customer;
import com.belvavex.models.SuspendedSale;
import com.belvavex.repositories.SuspendedSaleRepository;
import com.belvavex.session.SessionManager;

import java.util.List;

public class SaleDraftService {
    private final SuspendedSaleRepository repository = new SuspendedSaleRepository();
    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();

    public String suspend(Customer customer, String notes, List<CartItem> items) {
        this.permissions.require("pos.use");
        if (items != null && !items.isEmpty()) {
            // The draft is stored under the logged-in user's id together with the customer and
            // notes.
            String folio = this.repository.suspend(SessionManager.requireUser().id(), customer, notes, items);
            this.audit.log("SUSPEND", "Punto de venta", "suspended_sales", folio, "Venta suspendida.", "OK");
            return folio;
        } else {
            throw new ValidationException(List.of("No hay productos en el carrito para suspender."));
        }
    }

    public List<SuspendedSale> list() {
        this.permissions.require("pos.use");
        return this.repository.list();
    }

    public SuspendedSaleDraft resume(String folio) {
        this.permissions.require("pos.use");
        SuspendedSaleDraft draft = this.repository.resume(folio);
        // The draft is read before it is discarded, so a resumed sale leaves the suspended list
        // and cannot be resumed again. Reversing the two calls would delete the draft before it is
        // loaded.
        this.repository.discard(folio);
        this.audit.log("RESUME", "Punto de venta", "suspended_sales", folio, "Venta suspendida recuperada.", "OK");
        return draft;
    }

    public void discard(String folio) {
        this.permissions.require("pos.use");
        this.repository.discard(folio);
        this.audit.log("DISCARD", "Punto de venta", "suspended_sales", folio, "Venta suspendida descartada.", "OK");
    }
}
