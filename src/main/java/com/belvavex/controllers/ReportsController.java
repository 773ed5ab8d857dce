/*
 * Shows a sales summary for a chosen date range and prints it. initialize binds each table column
 * to a record accessor, defaults the range to the current month so far and runs refresh. refresh
 * fills the count, total and profit labels, the top-product and low-stock tables, a one-series
 * daily trend chart and the cash-cut history from ReportService. printReport builds its text from
 * what refresh left on screen and attaches a snapshot of the chart when the chart has points.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.models.CashSession;
import com.belvavex.models.DailySalesRow;
import com.belvavex.models.Product;
import com.belvavex.models.ProductSalesRow;
import com.belvavex.models.SalesTotals;
import com.belvavex.services.ReportService;
import com.belvavex.services.TicketService;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.embed.swing.SwingFXUtils;
import javafx.fxml.FXML;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.image.WritableImage;

public class ReportsController {
    private final ReportService reportService = new ReportService();
    private final TicketService ticketService = new TicketService();
    /* conversion reutilizable de fechas del grafico a texto legible.*/
    private static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.ofPattern("dd/MM");

    @FXML private DatePicker fromDatePicker;
    @FXML private DatePicker toDatePicker;
    @FXML private Label salesCountLabel;
    @FXML private Label salesTotalLabel;
    @FXML private Label profitLabel;
    @FXML private Label lowStockCountLabel;
    @FXML private Label messageLabel;
    /* grafico de tendencia de ventas + snapshot hacia la vista previa de impresion.*/
    @FXML private LineChart<String, Number> trendChart;
    @FXML private CategoryAxis trendXAxis;
    @FXML private NumberAxis trendYAxis;
    @FXML private TableView<ProductSalesRow> topProductsTable;
    @FXML private TableColumn<ProductSalesRow, String> topProductNameColumn;
    @FXML private TableColumn<ProductSalesRow, BigDecimal> topProductQtyColumn;
    @FXML private TableColumn<ProductSalesRow, BigDecimal> topProductRevenueColumn;
    @FXML private TableColumn<ProductSalesRow, BigDecimal> topProductProfitColumn;
    @FXML private TableView<Product> lowStockTable;
    @FXML private TableColumn<Product, String> lowStockCodeColumn;
    @FXML private TableColumn<Product, String> lowStockNameColumn;
    @FXML private TableColumn<Product, BigDecimal> lowStockStockColumn;
    @FXML private TableColumn<Product, BigDecimal> lowStockMinColumn;
    @FXML private TableView<CashSession> cutHistoryTable;
    @FXML private TableColumn<CashSession, String> cutFolioColumn;
    @FXML private TableColumn<CashSession, String> cutStatusColumn;
    @FXML private TableColumn<CashSession, LocalDateTime> cutOpenColumn;
    @FXML private TableColumn<CashSession, LocalDateTime> cutCloseColumn;
    @FXML private TableColumn<CashSession, BigDecimal> cutExpectedColumn;
    @FXML private TableColumn<CashSession, BigDecimal> cutCountedColumn;
    @FXML private TableColumn<CashSession, BigDecimal> cutDifferenceColumn;

    /* Carga datos iniciales.*/
    @FXML
    public void initialize() {
        /* por defecto el periodo muestra desde el dia 1 del mes actual.*/
        fromDatePicker.setValue(LocalDate.now().withDayOfMonth(1));
        // Both ends use the current date, so on the 17th the range runs from day 1 to day 17 of
        // this month, and on the 1st it covers a single day.
        toDatePicker.setValue(LocalDate.now());

        // Each factory wraps the row's value in a new property on every call, so cells show the
        // value as read and don't track later changes to the record; every column in this method
        // follows the same pattern.
        topProductNameColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        topProductQtyColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().quantity()));
        topProductRevenueColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().revenue()));
        topProductProfitColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().estimatedProfit()));

        lowStockCodeColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().internalCode()));
        lowStockNameColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        lowStockStockColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().stock()));
        lowStockMinColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().minStock()));

        /* historial de cortes con sobrantes/faltantes visibles.*/
        cutFolioColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().folio()));
        cutOpenColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().openedAt()));
        cutCloseColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().closedAt()));
        cutExpectedColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().expectedAmount()));
        cutCountedColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().countedAmount()));
        // The difference shown is the session's stored differenceAmount; it isn't computed here
        // from the expected and counted amounts.
        cutDifferenceColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().differenceAmount()));
        cutStatusColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        // Loads the default range as soon as the view opens.
        refresh();
    }

    /* Actualiza informacion visible.*/
    @FXML
    private void refresh() {
        // An AppException from any service call below jumps to the outer catch, so the sections
        // not yet reached keep their earlier contents and only the message changes.
        try {
            LocalDate from = fromDatePicker.getValue();
            LocalDate to = toDatePicker.getValue();
            // A missing date or a start after the end stops here with a message, leaving the
            // labels, tables and chart from the previous load untouched.
            if (from == null || to == null || from.isAfter(to)) {
                messageLabel.setText("Selecciona un rango de fechas valido.");
                return;
            }
            SalesTotals totals = reportService.totals(from, to);
            salesCountLabel.setText(String.valueOf(totals.count()));
            // Amounts are appended using BigDecimal's toString, so the scale the service returns
            // is what the user sees; 1250.50 shows as $1250.50.
            salesTotalLabel.setText("$" + totals.total());

            List<ProductSalesRow> productSales = reportService.productSales(from, to);
            // Only the first 20 rows, in the order the service returns them, reach the table.
            topProductsTable.setItems(FXCollections.observableArrayList(productSales.stream().limit(20).toList()));
            // Profit sums every returned row, not just the 20 shown; rows with profits of 10, 5
            // and 2.50 give $17.50.
            BigDecimal profit = productSales.stream().map(ProductSalesRow::estimatedProfit).reduce(BigDecimal.ZERO, BigDecimal::add);
            profitLabel.setText("$" + profit);

            // This call takes no dates, so the low-stock list does not depend on the selected
            // range.
            List<Product> lowStock = reportService.lowStock();
            lowStockTable.setItems(FXCollections.observableArrayList(lowStock));
            lowStockCountLabel.setText(String.valueOf(lowStock.size()));

            /* poblar el grafico con el desglose diario del rango.*/
            List<DailySalesRow> daily = reportService.dailyTotals(from, to);
            // One point per DailySalesRow, labelled day/month with no year, so a range longer than
            // a year repeats category labels.
            XYChart.Series<String, Number> series = new XYChart.Series<>();
            series.setName("Ventas");
            for (DailySalesRow row : daily) {
                series.getData().add(new XYChart.Data<>(row.date().format(DAY_FORMAT), row.total()));
            }
            // setAll replaces the previous series instead of adding another, keeping the chart at
            // a single series; printReport inspects that first series for data.
            trendChart.getData().setAll(series);

            /* historial de cortes de caja.*/
            try {
                // A failure loading the cut history is caught here, so it only empties this table
                // and the rest of the report still shows.
                cutHistoryTable.setItems(FXCollections.observableArrayList(reportService.cutHistory()));
            } catch (AppException ex) {
                cutHistoryTable.setItems(FXCollections.observableArrayList());
            }

            // This note overwrites any earlier message and appears after each successful load.
            messageLabel.setText("Utilidad estimada con el costo actual de cada producto (no el costo historico exacto de cada venta).");
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    /* arma las lineas del reporte con el rango de fechas seleccionado y abre vista previa.*/
    @FXML
    private void printReport() {
        // The date line reads the pickers at print time, while every figure below comes from the
        // labels and tables set by the last refresh; changing the dates without refreshing prints
        // the new dates beside the previous figures.
        List<String> lines = new ArrayList<>();
        lines.add("Del " + fromDatePicker.getValue() + " al " + toDatePicker.getValue());
        lines.add("Ventas: " + salesCountLabel.getText() + "   Total: " + salesTotalLabel.getText());
        lines.add("Utilidad estimada: " + profitLabel.getText());
        lines.add("--------------------------------");
        lines.add("PRODUCTOS MAS VENDIDOS");
        if (topProductsTable.getItems().isEmpty()) lines.add("(sin datos en el rango)");
        // Lists every row the table holds, which refresh limits to 20.
        for (ProductSalesRow row : topProductsTable.getItems()) {
            lines.add(row.name() + ": " + row.quantity() + " uds, $" + row.revenue());
        }
        lines.add("--------------------------------");
        lines.add("PRODUCTOS EN MINIMO (" + lowStockCountLabel.getText() + ")");
        if (lowStockTable.getItems().isEmpty()) lines.add("(sin alertas)");
        for (Product product : lowStockTable.getItems()) {
            lines.add(product.name() + " - stock " + product.stock() + " (minimo " + product.minStock() + ")");
        }
        // The lines are passed with a title to ticketService.documentLines, and the list it
        // returns is what the preview receives.
        List<String> content = ticketService.documentLines("REPORTE DE VENTAS", lines);
        /* captura el grafico (si tiene datos) e imprimelo junto al reporte.*/
        var chartImage = !trendChart.getData().isEmpty() && !trendChart.getData().get(0).getData().isEmpty()
                ? captureChart() : null;
        // chartImage is null when the chart has no series or its first series has no points, as
        // after a range with no daily rows.
        PrintPreviewController.open("Reporte de ventas", content, false, "reporte-ventas", chartImage);
    }

    /* toma foto del grafico para imprimirlo con el reporte.*/
    private BufferedImage captureChart() {
        // With a null target image, snapshot creates a new image sized to the chart as currently
        // laid out; SwingFXUtils then converts it to an AWT BufferedImage.
        WritableImage snapshot = trendChart.snapshot(new SnapshotParameters(), null);
        return SwingFXUtils.fromFXImage(snapshot, null);
    }
}
