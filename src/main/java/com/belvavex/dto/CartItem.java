/*
 * Cart line for a sale. of() starts the line at the product's sale price with no discount.
 */
package com.belvavex.dto;

import com.belvavex.models.Product;

import java.math.BigDecimal;

public record CartItem(Product product,
                       BigDecimal quantity,
                       BigDecimal unitPrice,
                       BigDecimal lineDiscount) {

    public static CartItem of(Product product, BigDecimal quantity) {
        return new CartItem(product, quantity, product.salePrice(), BigDecimal.ZERO);
    }

    public BigDecimal grossAmount() {
        return unitPrice.multiply(quantity);
    }

    /**
     * A null discount counts as zero and negative results clamp to zero. For example, price 10 ×
     * quantity 2 minus a discount of 25 gives 0, not -5.
     */
    public BigDecimal subtotal() {
        BigDecimal discount = lineDiscount == null ? BigDecimal.ZERO : lineDiscount;
        BigDecimal amount = grossAmount().subtract(discount);
        return amount.signum() < 0 ? BigDecimal.ZERO : amount;
    }
}
