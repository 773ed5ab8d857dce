/*
 * Renders text lines into PDF files with PDFBox. One writer makes a single-page receipt whose
 * width comes from a paper size in millimetres. The other makes a letter-sized report with a bold
 * title and an optional chart on the first page, then monospaced lines that flow onto as many
 * further pages as needed. Both writers pass every string through sanitize and save to the
 * destination only after all pages are drawn.
 */
package com.belvavex.services;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class PdfService {
    private static final float RECEIPT_MARGIN = 6f;
    private static final float RECEIPT_FONT_SIZE = 8f;
    private static final float RECEIPT_LINE_HEIGHT = 11f;

    private static final float DOC_MARGIN = 40f;
    private static final float DOC_FONT_SIZE = 9f;
    private static final float DOC_LINE_HEIGHT = 12f;
    private static final float DOC_MAX_IMAGE_HEIGHT = 220f;

    public void writeReceiptPdf(Path destination, List<String> lines, int widthMm) throws IOException {
        // Converts millimetres to PDF points (72 per inch, 25.4 mm per inch), so an 80 mm roll
        // gives 80 / 25.4 * 72 ≈ 226.8 pt.
        float widthPt = widthMm / 25.4f * 72f;
        // Height is a fixed 40 pt allowance plus 11 pt per line, with a 120 pt floor: 10 lines
        // give 40 + 110 = 150 pt, while 5 lines give 95 pt, which is raised to 120.
        float heightPt = Math.max(120f, DOC_MARGIN + lines.size() * RECEIPT_LINE_HEIGHT);
        try (PDDocument document = new PDDocument()) {
            PDPage page = new PDPage(new PDRectangle(widthPt, heightPt));
            document.addPage(page);
            try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                stream.setFont(PDType1Font.COURIER, RECEIPT_FONT_SIZE);
                stream.beginText();
                stream.newLineAtOffset(RECEIPT_MARGIN, heightPt - 18f);
                for (String line : lines) {
                    stream.showText(sanitize(line));
                    stream.newLineAtOffset(0, -RECEIPT_LINE_HEIGHT);
                }
                stream.endText();
            }
            document.save(destination.toFile());
        }
    }

    public void writeReportPdf(Path destination, String title, List<String> lines, BufferedImage chartImage) throws IOException {
        float pageWidth = PDRectangle.LETTER.getWidth();
        float pageHeight = PDRectangle.LETTER.getHeight();
        float usableWidth = pageWidth - DOC_MARGIN * 2f;
        PDImageXObject pdImage = null;
        // Pages remove lines from this copy as they print them, which leaves the caller's list
        // intact.
        List<String> queue = new ArrayList<>(lines);
        try (PDDocument document = new PDDocument()) {
            if (chartImage != null) {
                // The image is embedded once, tied to this document, and drawn only on the first
                // page.
                pdImage = LosslessFactory.createFromImage(document, chartImage);
            }
            boolean firstPage = true;
            // The first-page flag forces one page even when there are no lines, so the title is
            // still written.
            while (firstPage || !queue.isEmpty()) {
                PDPage page = new PDPage(PDRectangle.LETTER);
                document.addPage(page);
                try (PDPageContentStream stream = new PDPageContentStream(document, page)) {
                    float y = pageHeight - DOC_MARGIN;
                    if (firstPage) {
                        stream.setFont(PDType1Font.HELVETICA_BOLD, 14);
                        stream.beginText();
                        stream.newLineAtOffset(DOC_MARGIN, y);
                        stream.showText(sanitize(title));
                        stream.endText();
                        y -= 24f;
                        if (pdImage != null) {
                            // Fits the chart to the usable width (612 - 80 = 532 pt) but caps the
                            // height at 220 pt, then derives the width from the capped height to
                            // keep the aspect ratio. An 800x400 image would be 266 pt high, so it
                            // is capped to 220 pt and drawn 440 pt wide.
                            float imgHeight = Math.min(DOC_MAX_IMAGE_HEIGHT, usableWidth * pdImage.getHeight() / pdImage.getWidth());
                            float imgWidth = imgHeight * pdImage.getWidth() / pdImage.getHeight();
                            stream.drawImage(pdImage, DOC_MARGIN, y - imgHeight, imgWidth, imgHeight);
                            y -= imgHeight + 18f;
                        }
                    }
                    stream.setFont(PDType1Font.COURIER, DOC_FONT_SIZE);
                    stream.beginText();
                    stream.newLineAtOffset(DOC_MARGIN, y);
                    // Counts the lines that fit above the bottom margin. After the title and that
                    // chart y is 490, giving (490 - 40) / 12 = 37 lines; later pages start at 752
                    // and take 59. The floor of one makes every page consume a line, which lets
                    // the loop end.
                    int maxLines = Math.max(1, (int) ((y - DOC_MARGIN) / DOC_LINE_HEIGHT));
                    int written = 0;
                    while (!queue.isEmpty() && written < maxLines) {
                        stream.showText(sanitize(queue.remove(0)));
                        stream.newLineAtOffset(0, -DOC_LINE_HEIGHT);
                        written++;
                    }
                    stream.endText();
                }
                firstPage = false;
            }
            document.save(destination.toFile());
        }
    }

    /**
     * Replaces every character above U+00FF with '?' and every control character (a line break
     * typed in a ticket text) with a space; null becomes an empty string.
     */
    private String sanitize(String text) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // The control test runs first, so control characters inside the 0x00-0xFF range become
            // spaces instead of being kept by the range check.
            sb.append(Character.isISOControl(c) ? ' ' : c <= 0xFF ? c : '?');
        }
        return sb.toString();
    }
}
