/*
 * One cash movement with its time, type, amount, reference and reason.
 */
package com.belvavex.models;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public record CashMovement(LocalDateTime createdAt, String type, BigDecimal amount, String reference, String reason) {
}
