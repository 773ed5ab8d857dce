/*
 * Cash session totals: the opening amount, each kind of money flow, the expected amount, and sales
 * broken down by payment method code.
 */
package com.belvavex.models;

import java.math.BigDecimal;
import java.util.Map;

public record CashSummary(BigDecimal initialAmount,
                          BigDecimal sales,
                          BigDecimal purchases,
                          BigDecimal returnsAmount,
                          BigDecimal cancellations,
                          BigDecimal incomes,
                          BigDecimal withdrawals,
                          BigDecimal expected,
                          Map<String, BigDecimal> salesByPaymentMethod) {
}
