/*
 * Business profile and ticket settings: contact data, ticket texts, the maximum discount percent
 * allowed without authorization, printer, ticket width in millimetres, backup path, and the fiscal
 * regime and zip code.
 */
package com.belvavex.models;

import java.math.BigDecimal;

public record BusinessSettings(String commercialName, String rfc, String address, String phone, String email,
                               String ticketMessage, String returnPolicy, BigDecimal maxDiscountPercentWithoutAuth,
                               String defaultPrinter, int ticketWidthMm, String backupPath,
                               /* Datos fiscales para facturación electrónica (CFDI) */
                               String taxRegime, String fiscalZipCode) {
}
