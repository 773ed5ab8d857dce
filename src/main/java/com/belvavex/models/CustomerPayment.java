/*
 * One customer payment with folio, time, amount, method, reference, notes and cashier.
 */
package com.belvavex.models;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record CustomerPayment(String folio, LocalDateTime createdAt, BigDecimal amount, String method, String reference, String notes, String cashier) {
}
