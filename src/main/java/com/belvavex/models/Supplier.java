/*
 * Supplier with legal and business names and contact data. toString prefers businessName and falls
 * back to legalName when businessName is null or blank.
 */
package com.belvavex.models;

public record Supplier(long id,
                       String legalName,
                       String businessName,
                       String rfc,
                       String contactName,
                       String phone,
                       String email,
                       String address,
                       String notes,
                       boolean active) {
    @Override
    public String toString() {
        return businessName != null && !businessName.isBlank() ? businessName : legalName;
    }
}
