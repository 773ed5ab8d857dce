/*
 * Validates and records point-of-sale sales, then derives the net total and change for the saved
 * ticket copy and the audit entry, and also serves permission-checked lookups of sales, tickets
 * and invoices. completeSale fixes the order: permission check, validate, require an open cash
 * session, persist through the repository, which returns the folio, then save the ticket copy and
 * audit. netTotal and change are shared by validate and completeSale, so the amounts that were
 * checked are the ones printed. The discount threshold and invoice header data come from the
 * business settings.
 */
package com.belvavex.services;

import com.belvavex.dto.CartItem;
import com.belvavex.dto.PaymentSplit;
import com.belvavex.dto.SaleRequest;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.BusinessSettings;
import com.belvavex.models.CashSession;
import com.belvavex.models.CashSessionSaleRow;
import com.belvavex.models.Customer;
import com.belvavex.models.InvoiceData;
import com.belvavex.models.SaleDetail;
import com.belvavex.models.SaleSummary;
import com.belvavex.models.User;
import com.belvavex.repositories.CustomerRepository;
import com.belvavex.repositories.SaleRepository;
import com.belvavex.repositories.SettingsRepository;
import com.belvavex.repositories.UserRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;

public class SaleService {
    /**
     * Each collaborator is created directly by this service instance rather than passed in.
     */
    private final SaleRepository repository = new SaleRepository();
    private final CashService cashService = new CashService();
    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();
    private final TicketService ticketService = new TicketService();
    private final SettingsRepository settingsRepository = new SettingsRepository();
    private final UserRepository userRepository = new UserRepository();
    private final CustomerRepository customerRepository = new CustomerRepository();

    public String completeSale(SaleRequest request) {
        permissions.require("pos.use");
        validate(request);
        // The cash session is looked up only after validation, so an invalid request reports its
        // validation message even when no session is open.
        CashSession session = cashService.currentOpenSession()
                .orElseThrow(() -> new ValidationException(List.of("Debes abrir caja antes de registrar una venta.")));
        // The folio comes from the repository, so the ticket copy and the audit entry can only
        // follow a successful save.
        String folio = repository.completeSale(request, session);
        // Total and change are recomputed from the same request that validate accepted, so they
        // match the amounts it checked.
        BigDecimal total = netTotal(request);
        BigDecimal change = change(request, total);
        ticketService.saveSaleTicketCopy(folio, request, total, change);
        audit.log("SALE", "Punto de venta", "sales", folio, "Venta completada.", "OK");
        return folio;
    }

    /** Construye las lineas del ticket para impresion. */
    public List<String> saleTicketLines(String folio, SaleRequest request, BigDecimal total, BigDecimal change) {
        // Takes total and change as given instead of recomputing them from the request.
        return ticketService.saleTicketLines(folio, request, total, change);
    }

    /** Reimpresion de un ticket ya emitido. */
    public List<String> reprintTicketLines(String folio) {
        permissions.require("tickets.reprint");
        List<String> lines = ticketService.reprintTicketLines(folio);
        // The audit entry is written only after the ticket lines have been built and returned.
        audit.log("REPRINT", "Tickets", "sales", folio, "Reimpresion de ticket.", "OK");
        return lines;
    }

    /** Datos para mostrar o imprimir la factura de una venta. */
    public InvoiceData invoiceData(String folio) {
        permissions.require("sales.view");
        SaleDetail detail = repository.findDetail(folio);
        Long customerId = repository.customerIdForSale(folio);
        // A sale without a customer yields a null customer in the InvoiceData.
        Customer customer = customerId == null ? null : customerRepository.findById(customerId);
        return new InvoiceData(detail, customer, settingsRepository.get());
    }

    /** Lineas de la factura de una venta. */
    public List<String> invoiceDataLines(String folio) {
        // The sales.view check happens inside invoiceData.
        return ticketService.invoiceDataLines(invoiceData(folio));
    }

    public List<SaleSummary> search() { permissions.require("sales.view"); return repository.search(); }

    public List<SaleSummary> search(String filter) { permissions.require("sales.view"); return repository.search(filter); }

    public List<SaleSummary> salesByCustomer(long customerId) { permissions.require("sales.view"); return repository.salesByCustomer(customerId); }

    public List<CashSessionSaleRow> salesByCashSession(long sessionId) {
        permissions.require("sales.view");
        return repository.byCashSession(sessionId);
    }

    public BigDecimal subtotal(List<CartItem> items) {
        // Sums each item's own subtotal and gives ZERO for an empty list.
        return items.stream().map(CartItem::subtotal).reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * Indica si el descuento indicado excede el % maximo permitido para este negocio
     * sin necesidad de autorizacion de un supervisor.
     */
    public boolean requiresDiscountAuthorization(BigDecimal subtotal, BigDecimal discount) {
        // A missing or non-positive discount or subtotal never needs authorization.
        if (discount == null || discount.signum() <= 0 || subtotal == null || subtotal.signum() <= 0) {
            return false;
        }
        BusinessSettings settings = settingsRepository.get();
        // An unset limit counts as 0, so then any positive discount needs authorization.
        BigDecimal maxPercent = settings.maxDiscountPercentWithoutAuth() == null
                ? BigDecimal.ZERO : settings.maxDiscountPercentWithoutAuth();
        // Example: a discount of 15 on a subtotal of 200 gives 1500 / 200 = 7.5000. With a limit
        // of 5 this needs authorization. A discount exactly at the limit does not, since only a
        // strictly greater percent counts.
        BigDecimal discountPercent = discount.multiply(BigDecimal.valueOf(100))
                .divide(subtotal, 4, RoundingMode.HALF_UP);
        return discountPercent.compareTo(maxPercent) > 0;
    }

    public BigDecimal netTotal(SaleRequest request) {
        BigDecimal subtotal = subtotal(request.items());
        BigDecimal discount = request.totalDiscount() == null ? BigDecimal.ZERO : request.totalDiscount();
        BigDecimal total = subtotal.subtract(discount);
        // Clamps to zero. For example, a subtotal of 100 with a discount of 120 gives 0 rather
        // than -20.
        return total.signum() < 0 ? BigDecimal.ZERO : total;
    }

    public BigDecimal change(SaleRequest request, BigDecimal total) {
        // Non-cash payments are applied first and cash covers what remains. Any method other than
        // exactly "EFECTIVO", including null, counts as non-cash.
        BigDecimal nonCash = request.payments().stream()
                .filter(p -> !"EFECTIVO".equals(p.method()))
                .map(PaymentSplit::amount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal cash = request.payments().stream()
                .filter(p -> "EFECTIVO".equals(p.method()))
                .map(PaymentSplit::amount)
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal remainingForCash = total.subtract(nonCash);
        // Example: total 100, card 60, cash 50 leaves a remainder of 40 and change of 10. If
        // non-cash exceeds the total, the remainder floors at 0 and all cash becomes change.
        BigDecimal change = cash.subtract(remainingForCash.signum() < 0 ? BigDecimal.ZERO : remainingForCash);
        return change.signum() < 0 ? BigDecimal.ZERO : change;
    }

    /**
     * Stops at the first failing rule and throws a ValidationException carrying that single
     * message. Item, discount, authorization, payment and credit checks run in that order.
     */
    private void validate(SaleRequest request) {
        if (request.items() == null || request.items().isEmpty()) throw new ValidationException(List.of("Agrega al menos un producto a la venta."));
        for (CartItem item : request.items()) {
            if (item.quantity() == null || item.quantity().signum() <= 0) throw new ValidationException(List.of("Todas las cantidades deben ser mayores a cero."));
            // Quantities must be strictly positive, while a unit price of zero is allowed.
            if (item.unitPrice() == null || item.unitPrice().signum() < 0) throw new ValidationException(List.of("El precio de cada partida debe ser cero o mayor."));
        }
        BigDecimal subtotal = subtotal(request.items());
        BigDecimal discount = request.totalDiscount() == null ? BigDecimal.ZERO : request.totalDiscount();
        if (discount.signum() < 0) throw new ValidationException(List.of("El descuento no puede ser negativo."));
        // A discount equal to the subtotal passes and yields a total of 0.
        if (discount.compareTo(subtotal) > 0) throw new ValidationException(List.of("El descuento no puede ser mayor al subtotal de la venta."));

        // El descuento excede el limite configurado -> requiere un supervisor autorizador valido.
        if (requiresDiscountAuthorization(subtotal, discount)) {
            if (request.discountAuthorizedBy() == null) {
                throw new ValidationException(List.of(
                        "Este descuento supera el limite permitido y requiere autorizacion de un supervisor."));
            }
            // The authorizer is loaded by the user id given in the request.
            User authorizer = userRepository.findById(request.discountAuthorizedBy())
                    .orElseThrow(() -> new ValidationException(
                            List.of("El usuario que autoriza el descuento no existe.")));
            // The authorizer must be active and must hold the "sales.cancel" permission.
            if (!authorizer.active() || !authorizer.hasPermission("sales.cancel")) {
                throw new ValidationException(List.of(
                        "El usuario que autoriza el descuento no tiene permisos suficientes."));
            }
        }

        // Because the discount was already checked against the subtotal, this total is never
        // clamped here.
        BigDecimal total = netTotal(request);
        if (request.payments() == null || request.payments().isEmpty()) throw new ValidationException(List.of("Registra al menos una forma de pago."));
        BigDecimal nonCash = BigDecimal.ZERO;
        BigDecimal cash = BigDecimal.ZERO;
        BigDecimal credit = BigDecimal.ZERO;
        for (PaymentSplit payment : request.payments()) {
            if (payment.amount() == null || payment.amount().signum() <= 0) throw new ValidationException(List.of("Cada forma de pago debe tener un importe mayor a cero."));
            // A "CREDITO_CLIENTE" payment counts both as non-cash and toward the credit amount.
            if ("EFECTIVO".equals(payment.method())) cash = cash.add(payment.amount());
            else {
                nonCash = nonCash.add(payment.amount());
                if ("CREDITO_CLIENTE".equals(payment.method())) credit = credit.add(payment.amount());
            }
        }
        // Example: a total of 100 rejects card payments summing to 120, because card overpayment
        // would produce change.
        if (nonCash.compareTo(total) > 0) throw new ValidationException(List.of("Las formas de pago distintas a efectivo no pueden superar el total de la venta."));
        BigDecimal remainingForCash = total.subtract(nonCash);
        // Example: total 100, card 30, cash 50 leaves a remainder of 70, which 50 does not cover,
        // so the sale is rejected. Cash above the remainder becomes change.
        if (cash.compareTo(remainingForCash) < 0) throw new ValidationException(List.of("El pago registrado no cubre el total de la venta."));
        if (credit.signum() > 0) {
            // The balance is reread, since the customer the screen holds may predate earlier sales.
            Customer customer = request.customer() == null ? null : customerRepository.findById(request.customer().id());
            // Rejects both a request without a customer and an id the repository did not find.
            if (customer == null) throw new ValidationException(List.of("Selecciona un cliente para registrar una venta a credito."));
            if (customer.creditLimit() == null) throw new ValidationException(List.of("El cliente no tiene un limite de credito configurado."));
            BigDecimal balance = customer.balance() == null ? BigDecimal.ZERO : customer.balance();
            // A null balance counts as 0. Example: limit 1000, balance 900, credit 150 gives 1050
            // and is rejected, while credit of exactly 100 reaches the limit and passes.
            if (balance.add(credit).compareTo(customer.creditLimit()) > 0) throw new ValidationException(List.of("El credito solicitado supera el limite disponible del cliente."));
        }
    }
}
