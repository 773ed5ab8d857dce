/*
 * Purchase entry into stock with a supplier, item lines, a payment method code and notes; the
 * constants hold the method codes.
 */
package com.belvavex.dto;

import com.belvavex.models.Supplier;

import java.util.List;

/** Solicitud de entrada de compra al inventario. */
public record PurchaseRequest(Supplier supplier,
                              List<PurchaseItemRequest> items,
                              String paymentMethod,
                              String notes) {
    public static final String PAYMENT_CASH_FROM_REGISTER = "EFECTIVO_CAJA";
    public static final String PAYMENT_CARD = "TARJETA";
    public static final String PAYMENT_TRANSFER = "TRANSFERENCIA";
    public static final String PAYMENT_SUPPLIER_CREDIT = "CREDITO_PROVEEDOR";
    public static final String PAYMENT_OTHER = "OTRO";

    /**
     * Boolean form: true maps to EFECTIVO_CAJA and false to CREDITO_PROVEEDOR. The other codes can
     * only be set through the canonical constructor.
     */
    public PurchaseRequest(Supplier supplier, List<PurchaseItemRequest> items, boolean paidFromCash, String notes) {
        this(supplier, items, paidFromCash ? PAYMENT_CASH_FROM_REGISTER : PAYMENT_SUPPLIER_CREDIT, notes);
    }

    /**
     * True only for EFECTIVO_CAJA. A null method gives false because equals is called on the
     * constant.
     */
    public boolean paidFromCash() {
        return PAYMENT_CASH_FROM_REGISTER.equals(paymentMethod);
    }
}
