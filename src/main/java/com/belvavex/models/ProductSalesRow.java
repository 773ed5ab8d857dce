/*
 * Per-product sales aggregate. estimatedProfit is revenue minus current cost times quantity; for
 * example, revenue 150, cost 10 and quantity 10 give 50.
 */
package com.belvavex.models;

import java.math.BigDecimal;

public record ProductSalesRow(long productId,
                              String name,
                              BigDecimal quantity,
                              BigDecimal revenue,
                              BigDecimal currentCost) {

    public BigDecimal estimatedProfit() {
        return revenue.subtract(currentCost.multiply(quantity));
    }
}
