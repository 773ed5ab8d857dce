package com.belvavex.models;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/**
 * Sesión de caja con montos en pesos y en dólares y el tipo de cambio de referencia.
 */
public record CashSession(long id,
                          String folio,
                          String cashRegisterName,
                          long userId,
                          LocalDateTime openedAt,
                          LocalDateTime closedAt,
                          BigDecimal initialAmount,
                          BigDecimal expectedAmount,
                          BigDecimal countedAmount,
                          BigDecimal differenceAmount,
                          BigDecimal initialUsdAmount,
                          BigDecimal expectedUsdAmount,
                          BigDecimal countedUsdAmount,
                          BigDecimal differenceUsdAmount,
                          BigDecimal exchangeRate,
                          Long authorizedBy,
                          String status) {

    /** Monto esperado de la caja consolidado a pesos con el tipo de cambio de referencia, o {@code null} si no es calculable. */
    public BigDecimal expectedTotalMxn() {
        // For example 1000 MXN plus 50 USD at 17.5 gives 1875.
        return consolidate(expectedAmount, expectedUsdAmount);
    }

    /**
     * Consolida un par pesos/dólares a un total en pesos usando el tipo de cambio de
     * referencia; {@code null} si no hay tipo de cambio positivo o falta alguno de los montos.
     */
    public BigDecimal consolidate(BigDecimal mxnAmount, BigDecimal usdAmount) {
        // Returns null instead of a partial total, so callers can tell a missing rate or amount
        // apart from zero.
        if (exchangeRate != null && exchangeRate.signum() > 0 && mxnAmount != null && usdAmount != null) {
            // The USD amount is converted at the session's reference rate and added to the peso
            // amount.
            return mxnAmount.add(usdAmount.multiply(exchangeRate));
        }
        return null;
    }
}
