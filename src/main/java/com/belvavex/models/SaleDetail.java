/*
 * Full view of one sale: header data, item lines, payment splits, and the subtotal, discount and
 * total amounts.
 */
package com.belvavex.models;

import com.belvavex.dto.PaymentSplit;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.List;

public record SaleDetail(String folio,
                         LocalDateTime createdAt,
                         String customerName,
                         String cashierName,
                         List<SaleDetailItem> items,
                         List<PaymentSplit> payments,
                         BigDecimal subtotal,
                         BigDecimal discount,
                         BigDecimal total) {
}
