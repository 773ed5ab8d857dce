/*
 * customerWithProduct builds a fresh home with one customer whose credit limit is 500.00, one
 * product priced 1.00 and an open till. creditSale then makes sales paid wholly on that customer's
 * credit. One case registers a 40.00 payment and checks the balance and the payment history. The
 * other makes two 300.00 credit sales with the same customer object, loaded before either sale.
 * The second sale must be refused on the stored balance, not on the stale one the object holds.
 */
package com.belvavex.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvavex.TestSupport;
import com.belvavex.dto.CartItem;
import com.belvavex.dto.PaymentSplit;
import com.belvavex.dto.SaleRequest;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Customer;
import com.belvavex.models.Product;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.Test;

class CustomerPaymentServiceTest {
    @Test
    void paymentLowersBalanceAndShowsInHistory() {
        Customer customer = customerWithProduct();
        creditSale(customer, "150.00");
        // Loaded again, because the object from before the sale still holds the old balance.
        customer = customers.search("Ana Ruiz").get(0);
        // A quantity of 150.00 at 1.00 each makes a 150.00 sale, all charged to credit.
        assertEquals(new BigDecimal("150.00"), customer.balance());

        CustomerPaymentService payments = new CustomerPaymentService();
        // register returns the new payment's folio, which is used below to find that payment in
        // the history.
        String folio = payments.register(customer, new BigDecimal("40.00"), "EFECTIVO", "", null);

        // 150.00 - 40.00 = 110.00.
        assertEquals(new BigDecimal("110.00"), customers.search("Ana Ruiz").get(0).balance());
        // The amount is checked with compareTo, so 40.0 and 40.00 count as equal, which equals
        // would not allow.
        assertTrue(payments.history(customer).stream()
                .anyMatch(p -> p.folio().equals(folio) && p.amount().compareTo(new BigDecimal("40.00")) == 0));
    }

    @Test
    void creditPastTheLimitIsRefusedWhenTheScreenHoldsAnOldBalance() {
        Customer loadedBeforeSales = customerWithProduct();
        // The first sale uses 300.00 of the 500.00 limit, while this object still shows a zero
        // balance.
        creditSale(loadedBeforeSales, "300.00");
        // A second 300.00 would bring the balance to 600.00, past the 500.00 limit, so it is
        // refused even though the customer passed in still shows zero.
        ValidationException refused = assertThrows(ValidationException.class, () -> creditSale(loadedBeforeSales, "300.00"));
        assertEquals("El credito solicitado supera el limite disponible del cliente.", refused.getMessage());
    }

    /**
     * Declared below the tests but set up with each test instance, before the test method runs.
     */
    private final CustomerService customers = new CustomerService();

    /** A customer with a credit limit of 500.00, a product at 1.00 and an open till. */
    private Customer customerWithProduct() {
        TestSupport.freshHomeAsAdmin();
        customers.save(new Customer(0, "Ana", "Ruiz", null, null, null, null, null, null, new BigDecimal("500.00"),
                BigDecimal.ZERO, null, null, null, true));
        new ProductService().save(new Product(0, "P-001", null, null, "Arroz", null,
                new CategoryService().active().get(0), new UnitService().active().get(0),
                new BigDecimal("0.50"), new BigDecimal("1.00"), null, new BigDecimal("1000.000"),
                BigDecimal.ZERO, null, false, true));
        // The till is opened with zero cash.
        new CashService().open(BigDecimal.ZERO);
        return customers.search("Ana Ruiz").get(0);
    }

    /** A sale charged wholly to the customer's credit, as the point of sale makes it. */
    private void creditSale(Customer customer, String amount) {
        Product product = new ProductService().findExactCode("P-001");
        // The amount is both the quantity of the 1.00 product and the credit payment, so with no
        // discount the payment equals the sale total.
        new SaleService().completeSale(new SaleRequest(List.of(CartItem.of(product, new BigDecimal(amount))), customer,
                List.of(new PaymentSplit(PaymentSplit.CUSTOMER_CREDIT, new BigDecimal(amount), null)),
                BigDecimal.ZERO, null, null, null));
    }
}
