/*
 * Customer with contact, credit and fiscal data. displayName picks the text shown for the customer
 * and is also used by toString. availableCredit derives the unused credit.
 */
package com.belvavex.models;

import java.math.BigDecimal;

public record Customer(long id,
                       String firstName,
                       String lastName,
                       String businessName,
                       String rfc,
                       String phone,
                       String email,
                       String address,
                       String notes,
                       BigDecimal creditLimit,
                       BigDecimal balance,
                       /* Datos fiscales para facturación electrónica (CFDI) */
                       String taxRegime,
                       String cfdiUse,
                       String fiscalZipCode,
                       boolean active) {
    /**
     * Joins first and last name, treating nulls as empty, and trims the result. If the result is
     * empty, it falls back to businessName, which may itself be null.
     */
    public String displayName() {
        String full = ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        return full.isEmpty() ? businessName : full;
    }

    /**
     * A null limit gives zero credit. With a limit of 500, a balance of 650 gives 0 and a balance
     * of 200 gives 300.
     */
    public BigDecimal availableCredit() {
        if (creditLimit == null) {
            return BigDecimal.ZERO;
        }
        BigDecimal used = balance == null ? BigDecimal.ZERO : balance;
        BigDecimal available = creditLimit.subtract(used);
        return available.signum() < 0 ? BigDecimal.ZERO : available;
    }

    @Override
    public String toString() { return displayName(); }
}
