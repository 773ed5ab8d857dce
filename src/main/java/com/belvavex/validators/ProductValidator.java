/*
 * Checks a product form's fields in one pass, collecting every broken rule and throwing one
 * ValidationException with all messages if any rule fails. It returns normally when the input is
 * acceptable. The internal code, name, category, unit, purchase and sale prices, stock and minimum
 * stock are required. Barcode, SKU, wholesale price and maximum stock may be absent.
 */
package com.belvavex.validators;

import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Category;
import com.belvavex.models.Unit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public final class ProductValidator {
    private ProductValidator() {
    }

    public static void validate(String internalCode, String barcode, String sku, String name, Category category, Unit unit,
                                BigDecimal purchasePrice, BigDecimal salePrice, BigDecimal wholesalePrice,
                                BigDecimal stock, BigDecimal minStock, BigDecimal maxStock) {
        List<String> errors = new ArrayList<>();
        if (isBlank(internalCode)) {
            errors.add("El codigo interno es obligatorio.");
        }
        // Length counts raw characters, surrounding spaces included, so an internal code of 41
        // spaces yields both the required and the length message.
        if (internalCode != null && internalCode.length() > 40) {
            errors.add("El codigo interno no debe exceder 40 caracteres.");
        }
        if (isBlank(name)) {
            errors.add("El nombre del producto es obligatorio.");
        }
        if (category == null) {
            errors.add("Selecciona una categoria.");
        }
        if (unit == null) {
            errors.add("Selecciona una unidad.");
        }
        if (purchasePrice == null || purchasePrice.signum() < 0) {
            errors.add("El precio de compra debe ser cero o mayor.");
        }
        // Unlike purchase price, zero is rejected here: 0 fails and 0.01 passes.
        if (salePrice == null || salePrice.signum() <= 0) {
            errors.add("El precio de venta debe ser mayor a cero.");
        }
        if (stock == null || stock.signum() < 0) {
            errors.add("La existencia debe ser cero o mayor.");
        }
        if (minStock == null || minStock.signum() < 0) {
            errors.add("La existencia minima debe ser cero o mayor.");
        }
        if (wholesalePrice != null && wholesalePrice.signum() < 0) {
            errors.add("El precio de mayoreo debe ser cero o mayor.");
        }
        // Runs only when both bounds are present. For example, minimum 10 with maximum 5 fails,
        // while a null maximum skips the check.
        if (maxStock != null && minStock != null && maxStock.compareTo(minStock) < 0) {
            errors.add("La existencia maxima no puede ser menor a la existencia minima.");
        }
        // Blank barcodes and SKUs count as absent and skip the length limit.
        if (!isBlank(barcode) && barcode.length() > 60) {
            errors.add("El codigo de barras no debe exceder 60 caracteres.");
        }
        if (!isBlank(sku) && sku.length() > 60) {
            errors.add("El SKU no debe exceder 60 caracteres.");
        }
        if (!errors.isEmpty()) {
            throw new ValidationException(errors);
        }
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
