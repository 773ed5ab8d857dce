package com.belvavex.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvavex.TestSupport;
import com.belvavex.dto.CartItem;
import com.belvavex.dto.PaymentSplit;
import com.belvavex.dto.SaleRequest;
import com.belvavex.models.Customer;
import com.belvavex.models.Product;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class CustomerPaymentServiceTest {
    @Test
    void paymentLowersBalanceAndShowsInHistory() {
        TestSupport.freshHomeAsAdmin();
        CustomerService customers = new CustomerService();
        customers.save(new Customer(0, "Ana", "Ruiz", null, null, null, null, null, null, new BigDecimal("500.00"),
                BigDecimal.ZERO, null, null, null, true));
        Customer customer = customers.search("Ana Ruiz").get(0);

        // The balance comes from a credit sale, as the point of sale makes it.
        new ProductService().save(new Product(0, "P-001", null, null, "Arroz", null,
                new CategoryService().active().get(0), new UnitService().active().get(0),
                new BigDecimal("10.00"), new BigDecimal("150.00"), null, new BigDecimal("10.000"),
                BigDecimal.ZERO, null, false, true));
        Product product = new ProductService().findExactCode("P-001");
        new CashService().open(BigDecimal.ZERO);
        new SaleService().completeSale(new SaleRequest(List.of(CartItem.of(product, BigDecimal.ONE)), customer,
                List.of(new PaymentSplit(PaymentSplit.CUSTOMER_CREDIT, new BigDecimal("150.00"), null)),
                BigDecimal.ZERO, null, null, null));
        customer = customers.search("Ana Ruiz").get(0);
        assertEquals(new BigDecimal("150.00"), customer.balance());

        CustomerPaymentService payments = new CustomerPaymentService();
        String folio = payments.register(customer, new BigDecimal("40.00"), "EFECTIVO", "", null);

        assertEquals(new BigDecimal("110.00"), customers.search("Ana Ruiz").get(0).balance());
        assertTrue(payments.history(customer).stream()
                .anyMatch(p -> p.folio().equals(folio) && p.amount().compareTo(new BigDecimal("40.00")) == 0));
    }
}
