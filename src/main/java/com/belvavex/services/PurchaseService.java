/*
 * Registers inventory purchases after checking the purchases.manage permission. Validation runs in
 * a fixed order: there must be items, then a payment method from the allowed set, then every item
 * must pass its own checks. Only after all checks pass is an open cash session looked up when
 * needed, the purchase stored and an audit entry written. Each failure throws a
 * ValidationException carrying one message.
 */
package com.belvavex.services;

import com.belvavex.dto.PurchaseRequest;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.CashSession;
import com.belvavex.repositories.PurchaseRepository;

import java.util.List;
import java.util.Set;

public class PurchaseService {
    private static final Set<String> VALID_PAYMENT_METHODS = Set.of("EFECTIVO_CAJA", "TARJETA", "TRANSFERENCIA", "CREDITO_PROVEEDOR", "OTRO");
    private final PurchaseRepository repository = new PurchaseRepository();
    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();
    private final CashService cashService = new CashService();

    public String register(PurchaseRequest request) {
        this.permissions.require("purchases.manage");
        if (request.items() != null && !request.items().isEmpty()) {
            if (request.paymentMethod() != null && VALID_PAYMENT_METHODS.contains(request.paymentMethod())) {
                // Items are checked in list order and the first bad one stops the whole request. A
                // missing product is reported before quantity, quantity must be strictly positive,
                // and a cost of zero is accepted while a negative or missing cost is not.
                request.items().forEach((item) -> {
                    if (item.product() == null) {
                        throw new ValidationException(List.of("Todas las partidas deben tener producto."));
                    } else if (item.quantity() != null && item.quantity().signum() > 0) {
                        if (item.cost() == null || item.cost().signum() < 0) {
                            throw new ValidationException(List.of("Todos los costos deben ser cero o mayores."));
                        }
                    } else {
                        throw new ValidationException(List.of("Todas las cantidades deben ser mayores a cero."));
                    }
                });
                Long cashSessionId = null;
                // Paying from the cash drawer requires a currently open cash session, whose id is
                // passed to the repository; otherwise the id stays null.
                if (request.paidFromCash()) {
                    CashSession session = this.cashService.currentOpenSession().orElseThrow(() ->
                            new ValidationException(List.of("Para pagar la entrada desde caja debes tener caja abierta.")));
                    cashSessionId = session.id();
                }

                // The repository produces the folio, which is both logged as the audit record id
                // and returned to the caller.
                String folio = this.repository.register(request, cashSessionId);
                this.audit.log("PURCHASE", "Entradas", "purchases", folio, "Entrada de inventario registrada.", "OK");
                return folio;
            } else {
                throw new ValidationException(List.of("Selecciona una forma de pago valida para la entrada."));
            }
        } else {
            throw new ValidationException(List.of("Agrega al menos un producto a la entrada."));
        }
    }
}
