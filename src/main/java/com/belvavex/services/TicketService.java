/*
 * Builds plain-text ticket lines for sales, reprints, invoice data, test pages, generic documents
 * and cash cuts, and sends them to a printer through java.awt.print. Each line-building method
 * reads BusinessSettings from SettingsRepository on every call and returns a list of strings. The
 * matching print method passes that list to print, which sizes one page to the line count and the
 * configured width, picks the printer and draws the lines with ticketPrintable. print logs
 * PrinterException and runtime failures and returns false instead of throwing. Sale tickets are
 * also written to a text file named after the folio. cashCutLines has no print wrapper of its own,
 * but printLines accepts any prebuilt list.
 */
package com.belvavex.services;

import com.belvavex.config.AppConfig;
import com.belvavex.dto.CartItem;
import com.belvavex.dto.PaymentSplit;
import com.belvavex.dto.SaleRequest;
import com.belvavex.models.BusinessSettings;
import com.belvavex.models.CashSession;
import com.belvavex.models.CashSummary;
import com.belvavex.models.Customer;
import com.belvavex.models.InvoiceData;
import com.belvavex.models.SaleDetail;
import com.belvavex.models.SaleDetailItem;
import com.belvavex.repositories.SaleRepository;
import com.belvavex.repositories.SettingsRepository;
import com.belvavex.utils.ExceptionHandler;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

public class TicketService {
    /**
     * Day/month/year with 24-hour time and no seconds, shared by every ticket type.
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm");
    /**
     * Settings are fetched through get() on each build or print rather than held in a field of
     * this class.
     */
    private final SettingsRepository settingsRepository = new SettingsRepository();
    private final SaleRepository saleRepository = new SaleRepository();

    /**
     * total and change are printed exactly as passed in and are never recomputed from the items or
     * payments. Optional header fields are skipped when null or blank, and a null customer prints
     * as "Mostrador".
     */
    public List<String> saleTicketLines(String folio, SaleRequest request, BigDecimal total, BigDecimal change) {
        BusinessSettings settings = settingsRepository.get();
        List<String> lines = new ArrayList<>();
        lines.add(settings.commercialName());
        // The prefix is added only when rfc is non-null, so an absent RFC produces no line at all.
        addIfPresent(lines, settings.rfc() == null ? null : "RFC: " + settings.rfc());
        addIfPresent(lines, settings.address());
        lines.add("--------------------------------");
        lines.add("Folio: " + folio);
        // The timestamp is the moment the lines are built, so saveSaleTicketCopy, which rebuilds
        // them, stamps the time it runs.
        lines.add("Fecha: " + LocalDateTime.now().format(DATE_FORMAT));
        lines.add("Cliente: " + (request.customer() == null ? "Mostrador" : request.customer().displayName()));
        lines.add("--------------------------------");
        for (CartItem item : request.items()) {
            lines.add(item.product().name());
            // toPlainString keeps quantities out of exponent notation, so ten prints as 10 and not
            // 1E+1.
            lines.add(item.quantity().toPlainString() + " x $" + item.unitPrice() + " = $" + item.subtotal());
        }
        lines.add("--------------------------------");
        // A null discount counts as zero, and only a positive discount is shown.
        BigDecimal discount = request.totalDiscount() == null ? BigDecimal.ZERO : request.totalDiscount();
        if (discount.signum() > 0) {
            lines.add("Descuento: -$" + discount);
        }
        lines.add("TOTAL: $" + total);
        for (PaymentSplit payment : request.payments()) {
            lines.add(paymentLabel(payment.method()) + ": $" + payment.amount());
        }
        // Exact payments give zero change, and no CAMBIO line is printed for them.
        if (change.signum() > 0) {
            lines.add("CAMBIO: $" + change);
        }
        addIfPresent(lines, settings.ticketMessage());
        addIfPresent(lines, settings.returnPolicy());
        return lines;
    }

    /**
     * The lines are built once and the text copy is saved before printing, so the copy exists even
     * when printing fails. Save errors are only logged and do not stop the print.
     */
    public boolean printSaleTicket(String folio, SaleRequest request, BigDecimal total, BigDecimal change) {
        List<String> lines = saleTicketLines(folio, request, total, change);
        saveTextCopy(folio, lines);
        return print(settingsRepository.get(), lines);
    }

    public void saveSaleTicketCopy(String folio, SaleRequest request, BigDecimal total, BigDecimal change) {
        saveTextCopy(folio, saleTicketLines(folio, request, total, change));
    }

    /**
     * Rebuilds the ticket from the stored sale, using its original createdAt, and adds the
     * cashier. It has no change line and no return policy, and no text copy is saved.
     */
    public List<String> reprintTicketLines(String folio) {
        SaleDetail detail = saleRepository.findDetail(folio);
        BusinessSettings settings = settingsRepository.get();
        List<String> lines = new ArrayList<>();
        lines.add(settings.commercialName());
        lines.add("REIMPRESION DE TICKET");
        lines.add("--------------------------------");
        lines.add("Folio: " + detail.folio());
        lines.add("Fecha: " + detail.createdAt().format(DATE_FORMAT));
        lines.add("Cliente: " + detail.customerName());
        lines.add("Cajero: " + detail.cashierName());
        lines.add("--------------------------------");
        for (SaleDetailItem item : detail.items()) {
            lines.add(item.productName());
            lines.add(item.quantity().toPlainString() + " x $" + item.unitPrice() + " = $" + item.total());
        }
        lines.add("--------------------------------");
        if (detail.discount().signum() > 0) {
            lines.add("Descuento: -$" + detail.discount());
        }
        lines.add("TOTAL: $" + detail.total());
        for (PaymentSplit payment : detail.payments()) {
            lines.add(paymentLabel(payment.method()) + ": $" + payment.amount());
        }
        addIfPresent(lines, settings.ticketMessage());
        return lines;
    }

    public boolean reprintSaleTicket(String folio) {
        return print(settingsRepository.get(), reprintTicketLines(folio));
    }

    /**
     * Uses the business settings carried in InvoiceData, not the repository. Missing fields show a
     * placeholder instead of being dropped, so every label still appears.
     */
    public List<String> invoiceDataLines(InvoiceData data) {
        BusinessSettings business = data.business();
        SaleDetail sale = data.sale();
        Customer customer = data.customer();
        List<String> lines = new ArrayList<>();
        lines.add("DATOS PARA TU FACTURA");
        lines.add("(este ticket no es una factura, solo los datos para generarla)");
        lines.add("--------------------------------");
        lines.add("EMISOR");
        lines.add(orNotCaptured(business.commercialName()));
        lines.add("RFC: " + orNotCaptured(business.rfc()));
        lines.add("Regimen fiscal: " + orNotCaptured(business.taxRegime()));
        lines.add("C.P. fiscal: " + orNotCaptured(business.fiscalZipCode()));
        lines.add("--------------------------------");
        lines.add("RECEPTOR");
        if (customer == null) {
            lines.add("Venta de mostrador (sin cliente asociado).");
        } else {
            lines.add(orNotCaptured(customer.displayName()));
            lines.add("RFC: " + orNotCaptured(customer.rfc()));
            lines.add("Regimen fiscal: " + orNotCaptured(customer.taxRegime()));
            lines.add("Uso de CFDI: " + orNotCaptured(customer.cfdiUse()));
            lines.add("C.P. fiscal: " + orNotCaptured(customer.fiscalZipCode()));
        }
        lines.add("--------------------------------");
        lines.add("Folio: " + sale.folio());
        lines.add("Fecha: " + sale.createdAt().format(DATE_FORMAT));
        lines.add("Subtotal: $" + sale.subtotal());
        if (sale.discount().signum() > 0) {
            lines.add("Descuento: -$" + sale.discount());
        }
        lines.add("TOTAL: $" + sale.total());
        lines.add("Lleva estos datos al portal del SAT o a tu sistema de facturacion.");
        return lines;
    }

    public boolean printInvoiceData(InvoiceData data) {
        // The printer and width also come from data.business(), not from the stored settings.
        return print(data.business(), invoiceDataLines(data));
    }

    private String orNotCaptured(String value) {
        // Whitespace-only values count as missing, the same as null.
        return value == null || value.isBlank() ? "(no capturado)" : value;
    }

    public boolean printTestPage() {
        BusinessSettings settings = settingsRepository.get();
        List<String> lines = new ArrayList<>();
        lines.add(settings.commercialName());
        lines.add("PAGINA DE PRUEBA");
        lines.add("--------------------------------");
        lines.add("Fecha: " + LocalDateTime.now().format(DATE_FORMAT));
        lines.add("Impresora: " + (settings.defaultPrinter() == null ? "predeterminada del sistema" : settings.defaultPrinter()));
        // Applies the same rule as print, where a width of zero or less means 80 mm, so the page
        // shows the width that is actually used.
        lines.add("Ancho configurado: " + (settings.ticketWidthMm() <= 0 ? 80 : settings.ticketWidthMm()) + " mm");
        lines.add("--------------------------------");
        lines.add("Si puedes leer este ticket completo,");
        lines.add("tu impresora esta lista para vender.");
        return print(settings, lines);
    }

    /**
     * The caller's lines are appended unchanged after a header of name, title, current date and
     * separator.
     */
    public List<String> documentLines(String title, List<String> lines) {
        BusinessSettings settings = settingsRepository.get();
        List<String> content = new ArrayList<>();
        content.add(settings.commercialName());
        content.add(title);
        content.add("Fecha: " + LocalDateTime.now().format(DATE_FORMAT));
        content.add("--------------------------------");
        content.addAll(lines);
        return content;
    }

    public boolean printDocument(String title, List<String> lines) {
        return print(settingsRepository.get(), documentLines(title, lines));
    }

    /**
     * closing only switches the heading between a Z cut and an X cut. All amounts come from
     * summary and session, and the only value computed here is the difference.
     */
    public List<String> cashCutLines(CashSession session, CashSummary summary, BigDecimal countedAmount,
            BigDecimal countedUsdAmount, boolean closing) {
        BusinessSettings settings = settingsRepository.get();
        List<String> lines = new ArrayList<>();
        lines.add(settings.commercialName());
        lines.add(closing ? "CORTE Z - CIERRE DE CAJA" : "CORTE X - SIN CERRAR");
        lines.add("--------------------------------");
        lines.add("Folio de caja: " + session.folio());
        lines.add("Apertura: " + session.openedAt().format(DATE_FORMAT));
        lines.add("Fecha de corte: " + LocalDateTime.now().format(DATE_FORMAT));
        lines.add("--------------------------------");
        lines.add("Fondo inicial: $" + summary.initialAmount());
        lines.add("Ventas en efectivo: $" + summary.sales());
        lines.add("Entradas pagadas desde caja: -$" + summary.purchases());
        lines.add("Devoluciones: -$" + summary.returnsAmount());
        lines.add("Cancelaciones: -$" + summary.cancellations());
        lines.add("Ingresos manuales: $" + summary.incomes());
        lines.add("Retiros manuales: -$" + summary.withdrawals());
        lines.add("--------------------------------");
        lines.add("Ventas por forma de pago:");
        // Lines follow the map's own iteration order.
        summary.salesByPaymentMethod().forEach((method, amount) ->
                lines.add("  " + paymentLabel(method) + ": $" + amount));
        lines.add("--------------------------------");
        lines.add("Efectivo esperado: $" + summary.expected());
        if (countedAmount != null) {
            lines.add("Efectivo contado: $" + countedAmount);
            // The difference is counted minus expected. For example, 950 counted against 1000
            // expected gives -50, so a shortage shows as negative.
            lines.add("Diferencia: $" + countedAmount.subtract(summary.expected()));
        }
        if (countedUsdAmount != null) {
            lines.add("Contado USD: $" + countedUsdAmount);
        }
        BigDecimal rate = session.exchangeRate();
        // The consolidated line appears only when there is a positive exchange rate and the
        // session also has a non-null expected MXN total.
        if (rate != null && rate.signum() > 0) {
            BigDecimal totalExpected = session.expectedTotalMxn();
            if (totalExpected != null) {
                lines.add("Total esperado consolidado: $" + totalExpected
                        + " (tipo de cambio $" + rate + ")");
            }
        }
        return lines;
    }

    private String paymentLabel(String method) {
        // Known codes get a readable label and unknown codes print as-is. A null method throws
        // NullPointerException, because that is how a switch on String behaves.
        return switch (method) {
            case "EFECTIVO" -> "Efectivo";
            case "TARJETA" -> "Tarjeta";
            case "VALE" -> "Vale";
            case "TRANSFERENCIA" -> "Transferencia";
            case "CREDITO_CLIENTE" -> "Credito cliente";
            default -> method;
        };
    }

    private void addIfPresent(List<String> lines, String value) {
        // Null and whitespace-only values are skipped, which leaves no empty lines on the ticket.
        if (value != null && !value.isBlank()) {
            lines.add(value);
        }
    }

    private void saveTextCopy(String folio, List<String> lines) {
        try {
            // Creating the directory is a no-op when it already exists.
            Files.createDirectories(AppConfig.ticketsDirectory());
            // Writing folio.txt again with the default writeString options overwrites the earlier
            // copy for that folio.
            Files.writeString(AppConfig.ticketsDirectory().resolve(folio + ".txt"), String.join("\n", lines));
        } catch (Exception exception) {
            // Failures are logged and swallowed, so callers never learn that the copy was not
            // written.
            ExceptionHandler.log(exception);
        }
    }

    public boolean printLines(List<String> lines) {
        return print(settingsRepository.get(), lines);
    }

    public int ticketWidthMm() {
        int width = settingsRepository.get().ticketWidthMm();
        // Same default as print and printTestPage, so all three must agree if the fallback
        // changes.
        return width <= 0 ? 80 : width;
    }

    private boolean print(BusinessSettings settings, List<String> lines) {
        try {
            PrinterJob job = PrinterJob.getPrinterJob();
            // A configured printer is applied only when its name is found. Otherwise the job keeps
            // the system default.
            PrintService target = resolvePrintService(settings.defaultPrinter());
            if (target != null) {
                job.setPrintService(target);
            }
            // This is reached with no service only when nothing was configured or found and the
            // system has no default, in which case nothing is printed.
            if (job.getPrintService() == null) {
                return false;
            }
            int widthMm = settings.ticketWidthMm() <= 0 ? 80 : settings.ticketWidthMm();
            // Converts millimetres to points at 72 per inch. For example, 80 mm gives 80 / 25.4 *
            // 72 ≈ 226.8 pt.
            double widthPoints = widthMm / 25.4 * 72;
            // The height is 1.5 inches plus 0.2 inch per line. For example, 20 lines give 72 * 5.5
            // = 396 pt. At 14.4 pt per line this is more than the 11-pt step ticketPrintable uses,
            // so all lines fit on the single page.
            double heightPoints = 72 * (1.5 + lines.size() * 0.2);
            Paper paper = new Paper();
            paper.setSize(widthPoints, heightPoints);
            // Leaves a 4-pt margin on every side.
            paper.setImageableArea(4, 4, widthPoints - 8, heightPoints - 8);
            PageFormat pageFormat = new PageFormat();
            pageFormat.setPaper(paper);
            job.setPrintable(ticketPrintable(lines), pageFormat);
            job.print();
            // true means only that job.print returned without an exception.
            return true;
        } catch (PrinterException | RuntimeException exception) {
            ExceptionHandler.log(exception);
            return false;
        }
    }

    private Printable ticketPrintable(List<String> lines) {
        // Draws one page only and rejects any later page index. Lines are left-aligned and never
        // wrapped, so text wider than the imageable area is not continued on the next line.
        return (graphics, format, pageIndex) -> {
            if (pageIndex > 0) {
                return Printable.NO_SUCH_PAGE;
            }
            Graphics2D g2 = (Graphics2D) graphics;
            g2.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 8));
            // The first baseline sits 10 pt below the top of the imageable area, and each later
            // line is 11 pt lower, which gives an 8-pt font some leading.
            int y = (int) format.getImageableY() + 10;
            for (String line : lines) {
                g2.drawString(line, (int) format.getImageableX(), y);
                y += 11;
            }
            return Printable.PAGE_EXISTS;
        };
    }

    private PrintService resolvePrintService(String name) {
        if (name == null || name.isBlank()) {
            // Si no hay impresora predeterminada configurada, no se fuerza ninguna;
            // se usa la predeterminada del sistema operativo.
            return null;
        }
        // Names must match exactly, including case. A name that is set but not found also returns
        // null, so it falls back the same way as an unset name.
        for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
            if (service.getName().equals(name)) {
                return service;
            }
        }
        return null;
    }
}
