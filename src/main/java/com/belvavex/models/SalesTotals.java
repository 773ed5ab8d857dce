/*
 * Number of sales and their summed total.
 */
package com.belvavex.models;

import java.math.BigDecimal;

public record SalesTotals(int count, BigDecimal total) {
}
