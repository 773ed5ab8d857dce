/*
 * Requested return quantity for one sale item, identified by its id.
 */
package com.belvavex.dto;

import java.math.BigDecimal;

public record ReturnLine(long saleItemId, BigDecimal quantity) {
}
