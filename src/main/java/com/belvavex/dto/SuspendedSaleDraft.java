/*
 * A suspended sale's customer, notes and cart lines.
 */
package com.belvavex.dto;

import com.belvavex.models.Customer;

import java.util.List;

public record SuspendedSaleDraft(Customer customer,
                                 String notes,
                                 List<CartItem> items) {
}
