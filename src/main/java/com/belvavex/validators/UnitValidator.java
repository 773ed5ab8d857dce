/*
 * Validates a unit of measure's name, abbreviation, conversion group and factor to the base unit.
 * It gathers all failures and throws them together as one ValidationException.
 */
package com.belvavex.validators;

import com.belvavex.exceptions.ValidationException;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class UnitValidator {
    private UnitValidator() {
    }

    public static void validate(String name, String abbreviation, String conversionGroup, BigDecimal factorToBase) {
        List<String> errors = new ArrayList<>();
        if (name == null || name.trim().isEmpty()) {
            errors.add("El nombre de la unidad es obligatorio.");
        }
        // Raw length is measured, so a name of 61 spaces reports both the required and the length
        // message.
        if (name != null && name.length() > 60) {
            errors.add("El nombre no debe exceder 60 caracteres.");
        }
        if (abbreviation == null || abbreviation.trim().isEmpty()) {
            errors.add("La abreviatura es obligatoria.");
        }
        if (abbreviation != null && abbreviation.length() > 10) {
            errors.add("La abreviatura no debe exceder 10 caracteres.");
        }
        if (conversionGroup == null || conversionGroup.trim().isEmpty()) {
            errors.add("El grupo de conversion es obligatorio.");
        }
        // The factor must be strictly positive: 0 or -1 fails and 0.5 passes. Its scale is not
        // checked.
        if (factorToBase == null || factorToBase.signum() <= 0) {
            errors.add("La equivalencia debe ser mayor a cero.");
        }
        if (!errors.isEmpty()) {
            throw new ValidationException(errors);
        }
    }
}
