/*
 * Stored suspended sale: folio, time, cashier, item count, total and a payload string.
 */
package com.belvavex.models;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record SuspendedSale(long id,
                            String folio,
                            LocalDateTime createdAt,
                            String cashier,
                            int itemCount,
                            BigDecimal total,
                            String payload) {
}
