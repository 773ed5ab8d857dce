/*
 * Purchase line for a product. subtotal is quantity times unit cost.
 */
package com.belvavex.dto;

import com.belvavex.models.Product;

import java.math.BigDecimal;

public record PurchaseItemRequest(Product product, BigDecimal quantity, BigDecimal cost) {
    public BigDecimal subtotal() {
        return quantity.multiply(cost);
    }
}
