/*
 * Serves report data behind the reports.view permission. Sales totals, per-product sales and daily
 * totals go straight to ReportRepository with the given date range. Low stock is filtered in
 * memory from a product search, and the cut history comes from CashService.
 */
package com.belvavex.services;

import com.belvavex.models.CashSession;
import com.belvavex.models.DailySalesRow;
import com.belvavex.models.Product;
import com.belvavex.models.ProductSalesRow;
import com.belvavex.models.SalesTotals;
import com.belvavex.repositories.ProductRepository;
import com.belvavex.repositories.ReportRepository;

import java.time.LocalDate;
import java.util.List;

public class ReportService {
    private final ReportRepository repository = new ReportRepository();
    private final ProductRepository productRepository = new ProductRepository();
    private final CashService cashService = new CashService();
    private final PermissionService permissions = new PermissionService();

    public SalesTotals totals(LocalDate from, LocalDate to) {
        this.permissions.require("reports.view");
        return this.repository.totals(from, to);
    }

    public List<ProductSalesRow> productSales(LocalDate from, LocalDate to) {
        this.permissions.require("reports.view");
        return this.repository.productSales(from, to);
    }

    public List<DailySalesRow> dailyTotals(LocalDate from, LocalDate to) {
        this.permissions.require("reports.view");
        return this.repository.dailyTotals(from, to);
    }

    public List<Product> lowStock() {
        this.permissions.require("reports.view");
        // Searches with an empty query, then keeps active products whose stock is at or below the
        // minimum, so stock 5 with minimum 5 is reported.
        return this.productRepository.search("").stream().filter(Product::active).filter((p) -> {
            return p.stock().compareTo(p.minStock()) <= 0;
        }).toList();
    }

    public List<CashSession> cutHistory() {
        this.permissions.require("reports.view");
        return this.cashService.recentSessions();
    }
}
