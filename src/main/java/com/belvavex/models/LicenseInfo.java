/*
 * License state, holder and expiry date; usable is true only for PRUEBA or ACTIVA.
 */
package com.belvavex.models;

import java.time.LocalDate;

public record LicenseInfo(LicenseStatus status, String customerName, LocalDate expiresOn) {
    public boolean usable() {
        return status == LicenseStatus.PRUEBA || status == LicenseStatus.ACTIVA;
    }
}
