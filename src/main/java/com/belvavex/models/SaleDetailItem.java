/*
 * One line of a sale detail: product, quantity, unit price, discount and total.
 */
package com.belvavex.models;

import java.math.BigDecimal;

public record SaleDetailItem(String productName, BigDecimal quantity, BigDecimal unitPrice, BigDecimal discount, BigDecimal total) {
}
