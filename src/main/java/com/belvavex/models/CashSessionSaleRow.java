/*
 * Sale row listed under a cash session, with its payment methods combined into one string.
 */
package com.belvavex.models;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record CashSessionSaleRow(String folio, LocalDateTime createdAt, String customer, String paymentMethods, BigDecimal total) {
}
