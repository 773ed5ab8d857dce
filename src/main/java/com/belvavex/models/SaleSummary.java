/*
 * Sale list row with folio, time, customer, cashier, amounts including taxes, and status.
 */
package com.belvavex.models;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record SaleSummary(String folio, LocalDateTime createdAt, String customer, String cashier,
                          BigDecimal subtotal, BigDecimal taxes, BigDecimal discount, BigDecimal total,
                          String status) {
}
