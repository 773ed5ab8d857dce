/*
 * Drives the cash-cut screen for the currently open cash session. It shows the session and summary
 * figures, takes counted pesos and dollars, and computes the peso, dollar and consolidated
 * differences. refresh fills the view from the open session and reloads the session history. An X
 * cut previews a ticket while the session stays open. closeCash asks a modal supervisor dialog for
 * approval when either difference is nonzero, closes through the service, runs the backup check
 * and previews the Z ticket from figures captured before closing. Sales for the open session, or
 * for a selected past one, open in a separate modal dialog.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.CashMovement;
import com.belvavex.models.CashSession;
import com.belvavex.models.CashSummary;
import com.belvavex.services.BackupService;
import com.belvavex.services.CashService;
import com.belvavex.services.TicketService;

import java.math.BigDecimal;
import java.util.List;

import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class CashCutsController {
    /**
     * Each controller instance builds its own services. The cash service supplies the open
     * session, its summary, movements and recent sessions used throughout the screen.
     */
    private final CashService service = new CashService();
    private final BackupService backupService = new BackupService();
    private final TicketService ticketService = new TicketService();
    /**
     * These controls are injected from the FXML view before initialize runs, which is why
     * initialize can dereference the column fields.
     */
    @FXML private Label folioLabel;
    @FXML private Label initialLabel;
    @FXML private Label initialUsdLabel;
    @FXML private Label salesLabel;
    @FXML private Label purchasesLabel;
    @FXML private Label returnsLabel;
    @FXML private Label cancellationsLabel;
    @FXML private Label incomesLabel;
    @FXML private Label withdrawalsLabel;
    @FXML private Label expectedLabel;
    @FXML private Label expectedUsdLabel;
    @FXML private Label differenceLabel;
    @FXML private Label differenceUsdLabel;
    @FXML private Label messageLabel;
    @FXML private Label expectedFormulaLabel;
    @FXML private Label exchangeRateLabel;
    @FXML private Label totalExpectedLabel;
    @FXML private Label totalCountedLabel;
    @FXML private Label totalDifferenceLabel;
    @FXML private TextField countedAmountField;
    @FXML private TextField countedUsdAmountField;
    @FXML private ListView<String> paymentBreakdownList;
    @FXML private TableView<CashMovement> movementsTable;
    @FXML private TableColumn<CashMovement, java.time.LocalDateTime> dateColumn;
    @FXML private TableColumn<CashMovement, String> typeColumn, referenceColumn;
    @FXML private TableColumn<CashMovement, BigDecimal> amountColumn;
    @FXML private TableView<CashSession> sessionsTable;
    @FXML private TableColumn<CashSession, String> sessionFolioColumn, sessionStatusColumn;
    @FXML private TableColumn<CashSession, java.time.LocalDateTime> sessionOpenColumn, sessionCloseColumn;
    @FXML private TableColumn<CashSession, BigDecimal> sessionExpectedColumn, sessionCountedColumn, sessionDifferenceColumn;

    @FXML
    public void initialize() {
        // Each cell factory wraps the value read from the row's accessor in a new, unbound
        // property, so a row shows new data only after the table's items are replaced.
        dateColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().createdAt()));
        typeColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().type()));
        referenceColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().reference()));
        amountColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().amount()));
        sessionFolioColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().folio()));
        sessionOpenColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().openedAt()));
        sessionCloseColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().closedAt()));
        sessionExpectedColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().expectedAmount()));
        sessionCountedColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().countedAmount()));
        sessionDifferenceColumn.setCellValueFactory(c -> new javafx.beans.property.SimpleObjectProperty<>(c.getValue().differenceAmount()));
        sessionStatusColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        // Loads data only after every column is configured, so the first rows render through these
        // factories.
        refresh();
    }

    @FXML private void refresh() {
        try {
            // Without an open session only the message changes, and the labels and movement table
            // keep what they showed before. The history table is reloaded in both cases, but an
            // AppException from the first call skips that reload.
            service.currentOpenSession().ifPresentOrElse(this::show, () -> messageLabel.setText("No hay caja abierta."));
            sessionsTable.setItems(FXCollections.observableArrayList(service.recentSessions()));
        } catch (AppException e) { messageLabel.setText(e.getMessage()); }
    }
    @FXML private void calculateDifference() {
        try {
            // Both fields must parse. A bad value in either one reaches the NumberFormatException
            // handler, which writes to the peso label even when only the dollar field was wrong.
            BigDecimal counted = new BigDecimal(countedAmountField.getText().trim());
            differenceLabel.setText("$" + service.difference(counted));
            BigDecimal countedUsd = new BigDecimal(countedUsdAmountField.getText().trim());
            // The dollar difference is computed here against the session's expected USD amount.
            // For example, 20 counted against 25 expected shows "$-5 USD".
            CashSession session = service.currentOpenSession().orElseThrow();
            differenceUsdLabel.setText("$" + countedUsd.subtract(session.expectedUsdAmount()) + " USD");
            updateConsolidated(session, counted, countedUsd);
        } catch (NumberFormatException e) { differenceLabel.setText("Importe invalido"); }
        catch (AppException e) { messageLabel.setText(e.getMessage()); }
    }

    private void updateConsolidated(CashSession session, BigDecimal counted, BigDecimal countedUsd) {
        // The session combines counted pesos and dollars into one peso total. A null total, or a
        // null expected total, shows N/D in both consolidated labels.
        BigDecimal totalCounted = session.consolidate(counted, countedUsd);
        BigDecimal totalExpected = session.expectedTotalMxn();
        if (totalCounted == null || totalExpected == null) {
            totalCountedLabel.setText("N/D");
            totalDifferenceLabel.setText("N/D");
        } else {
            totalCountedLabel.setText("$" + totalCounted);
            // Example: a consolidated count of 2000 against an expected 1950 shows $50, and a
            // shortfall shows a negative amount after the dollar sign.
            totalDifferenceLabel.setText("$" + totalCounted.subtract(totalExpected));
        }
    }

    @FXML private void printX() {
        try {
            // An X cut needs both counted amounts, and an unparsable field gives the capture
            // prompt instead of a preview.
            BigDecimal counted = new BigDecimal(countedAmountField.getText().trim());
            BigDecimal countedUsd = new BigDecimal(countedUsdAmountField.getText().trim());
            CashSession session = service.currentOpenSession().orElseThrow(() -> new ValidationException(List.of("No hay caja abierta.")));
            // Passes false as the last argument, unlike the Z cut, and reads the live summary
            // because the session stays open.
            List<String> lines = ticketService.cashCutLines(session, service.summary(), counted, countedUsd, false);
            PrintPreviewController.open("Corte X - " + session.folio(), lines, true, session.folio() + "-corte-x");
            // Clears any earlier error once the preview has opened.
            messageLabel.setText("");
        } catch (NumberFormatException e) {
            messageLabel.setText("Captura el efectivo contado antes de generar el corte X.");
        } catch (AppException e) { messageLabel.setText(e.getMessage()); }
    }
    @FXML private void closeCash() {
        try {
            BigDecimal counted = new BigDecimal(countedAmountField.getText().trim());
            BigDecimal countedUsd = new BigDecimal(countedUsdAmountField.getText().trim());
            // Calcula la diferencia, la sesion y el resumen antes de cerrar la caja.
            BigDecimal difference = service.difference(counted);
            // The Z ticket is printed after the close, so it relies on this session and the
            // summary read next being taken while the session is still open.
            CashSession sessionBefore = service.currentOpenSession().orElseThrow();
            BigDecimal differenceUsd = countedUsd.subtract(sessionBefore.expectedUsdAmount());
            CashSummary summaryBefore = service.summary();
            Long authorizedBy = null;
            // signum ignores scale, so 0.00 counts as no difference. Any nonzero peso or dollar
            // difference, such as 20 USD counted against 25 expected, needs supervisor approval
            // first.
            if (difference.signum() != 0 || differenceUsd.signum() != 0) {
                SupervisorAuthDialogController auth = openCashAuthorizationDialog();
                // An unconfirmed authorization aborts before close is called, so nothing changes.
                if (!auth.isConfirmed()) {
                    messageLabel.setText("Cerrar la caja con diferencia requiere autorizacion de un supervisor.");
                    return;
                }
                // The supervisor id goes to close and stays null when both differences are zero.
                authorizedBy = auth.authorizedBy().id();
            }
            service.close(counted, countedUsd, authorizedBy);
            // The backup check runs only after a successful close; if close throws, neither it nor
            // the refresh happens.
            backupService.autoBackupIfDue();
            // Refresh runs first; with no open session it shows "No hay caja abierta." and reloads
            // the history table, which now includes this cut, and the summary then replaces that
            // message.
            refresh();
            messageLabel.setText("Corte cerrado. Diferencia pesos: $" + difference + ". Dolares: $"
                    + differenceUsd + " USD." + (authorizedBy != null ? " Autorizado por supervisor." : ""));
            // Builds the ticket from the pre-close snapshot and passes true as the last argument,
            // marking this as the Z cut.
            List<String> lines = ticketService.cashCutLines(sessionBefore, summaryBefore, counted, countedUsd, true);
            PrintPreviewController.open("Corte Z - " + sessionBefore.folio(), lines, true, sessionBefore.folio() + "-corte-z");
        } catch (NumberFormatException e) { messageLabel.setText("El efectivo contado debe ser numerico."); }
        catch (AppException e) { messageLabel.setText(e.getMessage()); }
    }

    /** Dialogo modal de autorizacion de supervisor (permiso cash.manage). */
    private SupervisorAuthDialogController openCashAuthorizationDialog() {
        try {
            // The dialog controller gets the cash.manage permission before its window is shown.
            javafx.fxml.FXMLLoader loader = new javafx.fxml.FXMLLoader(getClass().getResource("/fxml/supervisor-auth-dialog.fxml"));
            javafx.scene.Parent view = loader.load();
            SupervisorAuthDialogController controller = loader.getController();
            controller.init("cash.manage");
            javafx.stage.Stage stage = new javafx.stage.Stage();
            stage.setTitle("Autorizacion de supervisor - diferencia de caja");
            stage.initModality(javafx.stage.Modality.APPLICATION_MODAL);
            stage.setScene(new javafx.scene.Scene(view));
            stage.getScene().getStylesheets().add(getClass().getResource("/css/app.css").toExternalForm());
            stage.sizeToScene();
            stage.setResizable(false);
            // showAndWait blocks until the dialog closes, so the returned controller already holds
            // the supervisor's answer.
            stage.showAndWait();
            return controller;
        } catch (Exception e) {
            // Any load or resource failure becomes an IllegalStateException, which the
            // AppException handlers in closeCash do not catch.
            throw new IllegalStateException("No se pudo abrir la autorizacion de supervisor.", e);
        }
    }

    /** Abre el detalle de las ventas registradas en la caja abierta. */
    @FXML private void viewCurrentSales() {
        try {
            // With no open session, a validation message appears in the label instead of a dialog
            // opening.
            CashSession session = service.currentOpenSession().orElseThrow(() -> new ValidationException(List.of("No hay caja abierta.")));
            CashSessionSalesDialogController.open(session.id(), session.folio());
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    /** Abre el detalle de ventas de un corte del historico (sesion seleccionada). */
    @FXML private void viewHistorySales() {
        CashSession selected = sessionsTable.getSelectionModel().getSelectedItem();
        // With no selected row in the history table, only a hint is shown.
        if (selected == null) {
            messageLabel.setText("Selecciona un corte del historico para ver su detalle.");
            return;
        }
        // The dialog is modal, so this returns only after it is closed.
        CashSessionSalesDialogController.open(selected.id(), selected.folio());
    }

    private void show(CashSession s) {
        folioLabel.setText(s.folio());
        initialLabel.setText("$" + s.initialAmount());
        initialUsdLabel.setText("$" + s.initialUsdAmount() + " USD");
        // Figures come from the service summary, while the folio, opening amounts, USD expectation
        // and exchange rate come from the session passed in.
        CashSummary summary = service.summary();
        salesLabel.setText("$" + summary.sales());
        // Purchases and withdrawals reduce the expected cash, so they are shown with a leading
        // minus sign.
        purchasesLabel.setText("-$" + summary.purchases());
        returnsLabel.setText("$" + summary.returnsAmount());
        cancellationsLabel.setText("$" + summary.cancellations());
        incomesLabel.setText("$" + summary.incomes());
        withdrawalsLabel.setText("-$" + summary.withdrawals());
        expectedLabel.setText("$" + summary.expected());
        expectedUsdLabel.setText("$" + s.expectedUsdAmount() + " USD");
        // A missing or non-positive exchange rate shows "No capturado".
        exchangeRateLabel.setText(s.exchangeRate() != null && s.exchangeRate().signum() > 0 ? "$" + s.exchangeRate() : "No capturado");
        BigDecimal totalExpected = s.expectedTotalMxn();
        totalExpectedLabel.setText(totalExpected == null ? "N/D" : "$" + totalExpected);
        // The formula only displays the components; the total shown at the end is taken from
        // summary.expected(), not recomputed here.
        expectedFormulaLabel.setText("Inicial $" + summary.initialAmount() + " + ventas $" + summary.sales() + " + ingresos $" + summary.incomes() + " - entradas $" + summary.purchases() + " - retiros $" + summary.withdrawals() + " - devoluciones $" + summary.returnsAmount() + " - cancelaciones $" + summary.cancellations() + " = $" + summary.expected());
        // Counted fields start at the expected amounts, so the difference labels are set to zero
        // directly instead of being computed. toPlainString keeps exponent notation out of the
        // editable fields.
        countedAmountField.setText(summary.expected().toPlainString());
        countedUsdAmountField.setText(s.expectedUsdAmount().toPlainString());
        differenceLabel.setText("$0.00");
        differenceUsdLabel.setText("$0.00 USD");
        totalCountedLabel.setText(totalExpected == null ? "N/D" : "$" + totalExpected);
        totalDifferenceLabel.setText(totalExpected == null ? "N/D" : "$0.00");
        movementsTable.setItems(FXCollections.observableArrayList(service.movements()));
        // Each payment method becomes a "method: $amount" line, in the map's iteration order.
        paymentBreakdownList.setItems(FXCollections.observableArrayList(summary.salesByPaymentMethod().entrySet().stream().map(entry -> entry.getKey() + ": $" + entry.getValue()).toList()));
    }
}
