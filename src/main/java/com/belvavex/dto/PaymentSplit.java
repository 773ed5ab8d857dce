/*
 * One payment portion of a sale: method, amount and reference. The constants give the method
 * codes.
 */
package com.belvavex.dto;

import java.math.BigDecimal;

public record PaymentSplit(String method, BigDecimal amount, String reference) {

    public static final String CASH = "EFECTIVO";
    public static final String CARD = "TARJETA";
    public static final String VOUCHER = "VALE";
    public static final String TRANSFER = "TRANSFERENCIA";
    public static final String CUSTOMER_CREDIT = "CREDITO_CLIENTE";
}
