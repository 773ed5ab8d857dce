/*
 * Catalog product with codes, category, unit, prices, stock limits, and bulk and active flags.
 * effectivePrice chooses between the wholesale price and the regular price.
 */
package com.belvavex.models;

import java.math.BigDecimal;

public record Product(long id,
                      String internalCode,
                      String barcode,
                      String sku,
                      String name,
                      String description,
                      Category category,
                      Unit unit,
                      BigDecimal purchasePrice,
                      BigDecimal salePrice,
                      BigDecimal wholesalePrice,
                      BigDecimal stock,
                      BigDecimal minStock,
                      BigDecimal maxStock,
                      boolean bulkProduct,
                      boolean active) {

    /** Retorna el precio de mayoreo si se solicita y está definido; si no, el precio de venta. */
    public BigDecimal effectivePrice(boolean wholesale) {
        // The wholesale price applies only when it is requested and positive. If it is null or
        // zero, salePrice is returned; for example, wholesale=true with a wholesale price of 0
        // returns salePrice.
        return wholesale && wholesalePrice != null && wholesalePrice.signum() > 0 ? wholesalePrice : salePrice;
    }
}
