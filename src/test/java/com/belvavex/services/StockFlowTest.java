/*
 * Runs one flow on a fresh admin home with a till opened at 1000.00. It saves a product with zero
 * stock, buys ten at 12.50 paid from the till, and checks the stock and the cash summary. It then
 * sells three for cash and checks the stock again. Amounts are compared with compareTo, so
 * differing scales do not matter.
 */
package com.belvavex.services;

import com.belvavex.TestSupport;
import com.belvavex.dto.CartItem;
import com.belvavex.dto.PaymentSplit;
import com.belvavex.dto.PurchaseItemRequest;
import com.belvavex.dto.PurchaseRequest;
import com.belvavex.dto.SaleRequest;
import com.belvavex.models.CashSummary;
import com.belvavex.models.Product;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class StockFlowTest {
    /**
     * A purchase paid from the till raises stock and lowers the expected cash by its total; a
     * sale then lowers the stock.
     */
    @Test
    void purchaseFromTillThenSaleMovesStockAndCash() {
        TestSupport.freshHomeAsAdmin();
        CashService cash = new CashService();
        cash.open(new BigDecimal("1000.00"));
        ProductService products = new ProductService();
        products.save(new Product(0, "TST-001", "7500000000100", null, "Producto de prueba", null,
            new CategoryService().active().get(0), new UnitService().active().get(0),
            new BigDecimal("12.50"), new BigDecimal("20.00"), null,
            BigDecimal.ZERO, BigDecimal.ZERO, null, false, true));
        // Looked up here by TST-001 and further down by 7500000000100, so both codes must lead to
        // the same product.
        Product product = products.findExactCode("TST-001");

        new PurchaseService().register(new PurchaseRequest(null,
            List.of(new PurchaseItemRequest(product, new BigDecimal("10"), new BigDecimal("12.50"))),
            PurchaseRequest.PAYMENT_CASH_FROM_REGISTER, "Entrada de prueba"));

        // Stock starts at 0 and the purchase adds 10.
        assertEquals(0, new BigDecimal("10").compareTo(products.findExactCode("TST-001").stock()));
        CashSummary summary = cash.summary();
        // 10 × 12.50 = 125.00, counted as a purchase paid from the till.
        assertEquals(0, new BigDecimal("125.00").compareTo(summary.purchases()));
        // 1000.00 - 125.00 = 875.00 expected in the till, since nothing has been sold yet.
        assertEquals(0, new BigDecimal("875.00").compareTo(summary.expected()));

        Product stocked = products.findExactCode("7500000000100");
        // 3 at 20.00 is 60.00, paid whole in cash.
        new SaleService().completeSale(new SaleRequest(List.of(CartItem.of(stocked, new BigDecimal("3"))), null,
            List.of(new PaymentSplit(PaymentSplit.CASH, new BigDecimal("60.00"), null)), BigDecimal.ZERO, null, null, null));

        // 10 - 3 = 7.
        assertEquals(0, new BigDecimal("7").compareTo(products.findExactCode("TST-001").stock()));
    }
}
