/*
 * Unit of measure with a conversion group and a factor to the base unit; toString renders "name
 * (abbreviation)".
 */
package com.belvavex.models;

import java.math.BigDecimal;

public record Unit(long id, String name, String abbreviation, String conversionGroup, BigDecimal factorToBase, boolean active) {
    @Override
    public String toString() { return name + " (" + abbreviation + ")"; }
}
