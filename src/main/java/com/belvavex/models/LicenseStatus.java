/*
 * The four license states a LicenseInfo can report.
 */
package com.belvavex.models;

public enum LicenseStatus {
    SIN_LICENCIA,
    PRUEBA,
    ACTIVA,
    VENCIDA
}
