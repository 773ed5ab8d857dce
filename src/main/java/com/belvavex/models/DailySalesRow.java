/*
 * Number of sales and their total for one calendar day.
 */
package com.belvavex.models;

import java.math.BigDecimal;
import java.time.LocalDate;

public record DailySalesRow(LocalDate date, int count, BigDecimal total) {
}
