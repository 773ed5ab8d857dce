/*
 * Converts between BigDecimal values and long fixed-point integers: two decimals for money, three
 * for quantities, rounding half up.
 */
package com.belvavex.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Money is stored as long cents and quantities as long thousandths.
 */
public final class MoneyUtils {
    private MoneyUtils() {
    }

    public static long toCents(BigDecimal amount) {
        if (amount == null) {
            return 0;
        }
        // Example: 12.345 rounds to 12.35 and becomes 1235. A value beyond the long range throws
        // ArithmeticException from longValueExact, and null gives 0.
        return amount.setScale(2, RoundingMode.HALF_UP).movePointRight(2).longValueExact();
    }

    public static BigDecimal fromCents(long cents) {
        return BigDecimal.valueOf(cents, 2);
    }

    public static long quantityToMillis(BigDecimal quantity) {
        return quantity.setScale(3, RoundingMode.HALF_UP).movePointRight(3).longValueExact();
    }

    public static BigDecimal quantityFromMillis(long millis) {
        return BigDecimal.valueOf(millis, 3);
    }
}
