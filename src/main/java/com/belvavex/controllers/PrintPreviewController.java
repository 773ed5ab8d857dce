/*
 * Shows a list of text lines in a modal preview window and lets the user print them or save them
 * as a PDF. The static open methods load the FXML, pass the lines, style flag, file name and
 * optional chart image to init, then block until the window closes. Printing goes through
 * TicketService. PDF export runs on a background daemon thread and uses either a receipt layout
 * sized by the ticket width or a report layout with the title and optional chart, chosen by
 * receiptStyle.
 */
package com.belvavex.controllers;

import com.belvavex.services.PdfService;
import com.belvavex.services.TicketService;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.List;

import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.TextArea;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class PrintPreviewController {
    private final TicketService ticketService = new TicketService();
    private final PdfService pdfService = new PdfService();
    /**
     * Set once by init and read by both print and the PDF task; they must be set before either
     * action can run.
     */
    private List<String> lines;
    private boolean receiptStyle;
    private String suggestedFileName;
    private BufferedImage chartImage;

    @FXML private Label titleLabel;
    @FXML private TextArea contentArea;
    @FXML private Label messageLabel;
    @FXML private Button downloadButton;
    @FXML private ProgressIndicator progressIndicator;

    private void init(String windowTitle, List<String> lines, boolean receiptStyle, String suggestedFileName, BufferedImage chartImage) {
        this.lines = lines;
        this.receiptStyle = receiptStyle;
        this.suggestedFileName = suggestedFileName;
        this.chartImage = chartImage;
        titleLabel.setText(windowTitle);
        contentArea.setText(String.join("\n", lines));
    }

    @FXML
    private void print() {
        // printLines reports success as a boolean; the message tells the user to check the printer
        // setting when it returns false.
        boolean printed = ticketService.printLines(lines);
        messageLabel.setText(printed ? "Enviado a la impresora."
                : "No se pudo imprimir. Revisa la impresora configurada en Configuracion.");
    }

    @FXML
    private void downloadPdf() {
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Guardar PDF");
        chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("PDF", "*.pdf"));
        // A null or blank suggested name falls back to "documento", giving "documento.pdf".
        chooser.setInitialFileName((suggestedFileName == null || suggestedFileName.isBlank() ? "documento" : suggestedFileName) + ".pdf");
        File file = chooser.showSaveDialog(contentArea.getScene().getWindow());
        // Cancelling the save dialog returns before any UI state changes.
        if (file == null) return;

        final Path destination = file.toPath();
        // The button stays disabled until the task ends, which prevents a second export from
        // starting while one is running.
        downloadButton.setDisable(true);
        progressIndicator.setVisible(true);
        messageLabel.setText("Generando PDF...");
        Task<Void> task = new Task<>() {
            @Override
            protected Void call() throws Exception {
                if (receiptStyle) {
                    pdfService.writeReceiptPdf(destination, lines, ticketService.ticketWidthMm());
                } else {
                    pdfService.writeReportPdf(destination, titleLabel.getText(), lines, chartImage);
                }
                return null;
            }
        };
        // Task runs its succeeded and failed handlers on the FX thread, so they can update
        // controls directly; both re-enable the button and hide the spinner.
        task.setOnSucceeded(e -> {
            downloadButton.setDisable(false);
            progressIndicator.setVisible(false);
            messageLabel.setText("Guardado en " + file.getName());
        });
        task.setOnFailed(e -> {
            downloadButton.setDisable(false);
            progressIndicator.setVisible(false);
            messageLabel.setText("No se pudo generar el PDF.");
        });
        Thread thread = new Thread(task, "pdf-export");
        // Daemon, so an unfinished export does not keep the JVM alive once the application exits.
        thread.setDaemon(true);
        thread.start();
    }

    @FXML
    private void close() {
        ((Stage) contentArea.getScene().getWindow()).close();
    }

    /**
     * Convenience overload without a chart image; passes null, which the report layout receives as
     * is.
     */
    public static void open(String windowTitle, List<String> lines, boolean receiptStyle, String suggestedFileName) {
        open(windowTitle, lines, receiptStyle, suggestedFileName, null);
    }

    /**
     * Blocks the caller until the preview closes; load failures become an IllegalStateException.
     */
    public static void open(String windowTitle, List<String> lines, boolean receiptStyle, String suggestedFileName, BufferedImage chartImage) {
        try {
            FXMLLoader loader = new FXMLLoader(PrintPreviewController.class.getResource("/fxml/print-preview.fxml"));
            Parent view = loader.load();
            PrintPreviewController controller = loader.getController();
            controller.init(windowTitle, lines, receiptStyle, suggestedFileName, chartImage);
            Stage stage = new Stage();
            stage.setTitle(windowTitle);
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(view));
            stage.getScene().getStylesheets().add(PrintPreviewController.class.getResource("/css/app.css").toExternalForm());
            stage.sizeToScene();
            stage.showAndWait();
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo abrir la vista previa.", e);
        }
    }
}
