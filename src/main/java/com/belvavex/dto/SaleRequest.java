/*
 * Data needed to record a sale: cart lines, customer, payment splits, a whole-sale discount with
 * its reason and authorizer id, and notes.
 */
package com.belvavex.dto;

import com.belvavex.models.Customer;

import java.math.BigDecimal;
import java.util.List;

public record SaleRequest(List<CartItem> items,
                          Customer customer,
                          List<PaymentSplit> payments,
                          BigDecimal totalDiscount,
                          String discountReason,
                          Long discountAuthorizedBy,
                          String notes) {
}
