package com.belvavex.models;

/**
 * Datos necesarios para facturar una venta: el detalle de la venta, el cliente
 * de la venta y los datos fiscales del negocio emisor.
 */
public record InvoiceData(
        SaleDetail sale,
        Customer customer,
        BusinessSettings business) {
}
