/*
 * Sold item with the quantity already returned. returnable is the remainder, clamped at zero; for
 * example, 5 sold and 2 returned gives 3.
 */
package com.belvavex.models;

import java.math.BigDecimal;

public record SaleItemLine(long saleItemId, String productName, BigDecimal quantity, BigDecimal unitPrice, BigDecimal alreadyReturned) {
    public BigDecimal returnable() {
        BigDecimal remaining = quantity.subtract(alreadyReturned);
        return remaining.signum() < 0 ? BigDecimal.ZERO : remaining;
    }
}
