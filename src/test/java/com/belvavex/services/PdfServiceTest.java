/*
 * Saves business settings with two texts that contain line breaks, one split by \n and one by
 * \r\n. It then builds the ticket lines for an empty sale and writes them to a PDF in the tickets
 * folder, checking only that the file is not empty.
 */
package com.belvavex.services;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.belvavex.TestSupport;
import com.belvavex.config.AppConfig;
import com.belvavex.dto.SaleRequest;
import com.belvavex.models.BusinessSettings;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class PdfServiceTest {
    @Test
    void ticketWithTwoLineMessageMakesPdf() throws Exception {
        TestSupport.freshHomeAsAdmin();
        SettingsService settings = new SettingsService();
        BusinessSettings s = settings.get();
        // Every other setting is copied from the stored one, so only the two multi-line texts
        // change.
        settings.save(new BusinessSettings(s.commercialName(), s.rfc(), s.address(), s.phone(), s.email(),
                "Gracias por su compra\nVuelva pronto", "Sin cambios\r\ndespues de 30 dias", s.maxDiscountPercentWithoutAuth(),
                s.defaultPrinter(), s.ticketWidthMm(), s.backupPath(), s.taxRegime(), s.fiscalZipCode()));
        TicketService tickets = new TicketService();
        List<String> lines = tickets.saleTicketLines("VTA-1",
                new SaleRequest(List.of(), null, List.of(), null, null, null, null), BigDecimal.TEN, BigDecimal.ZERO);
        Path pdf = AppConfig.ticketsDirectory().resolve("ticket.pdf");
        // The width comes from the ticket service, so it follows the saved settings.
        new PdfService().writeReceiptPdf(pdf, lines, tickets.ticketWidthMm());
        assertTrue(Files.size(pdf) > 0);
    }
}
