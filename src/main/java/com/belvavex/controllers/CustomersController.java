/*
 * Manages customer records through a searchable table that drives an edit form. Selecting a row
 * copies the customer into the form, the tax regime and CFDI use combos and the balance label, and
 * loads that customer's sales and payment histories. Save builds a Customer from the form and
 * hands it to the service, while deactivate, reactivate and registerPayment act on the chosen
 * record; afterwards each clears the form with newRecord and reloads the table with refresh. The
 * selected field is the shared state: select sets it, newRecord clears it, and every action and
 * updateButtons read it.
 */
package com.belvavex.controllers;

import com.belvavex.exceptions.AppException;
import com.belvavex.models.Customer;
import com.belvavex.models.CustomerPayment;
import com.belvavex.models.SaleSummary;
import com.belvavex.services.CustomerPaymentService;
import com.belvavex.services.CustomerService;
import com.belvavex.services.SaleService;
import com.belvavex.utils.SatCatalogs;

import java.math.BigDecimal;
import java.time.LocalDateTime;

import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class CustomersController {
    private final CustomerService service = new CustomerService();
    private final SaleService saleService = new SaleService();
    private final CustomerPaymentService paymentService = new CustomerPaymentService();
    /**
     * Null means the form describes a new customer, and save then sends id 0.
     */
    private Customer selected;
    @FXML private TextField searchField;
    @FXML private TextField firstNameField;
    @FXML private TextField lastNameField;
    @FXML private TextField businessNameField;
    @FXML private TextField rfcField;
    @FXML private TextField phoneField;
    @FXML private TextField emailField;
    @FXML private TextField addressField;
    @FXML private TextField creditLimitField;
    @FXML private TextField fiscalZipCodeField;
    @FXML private ComboBox<SatCatalogs.Option> taxRegimeCombo;
    @FXML private ComboBox<SatCatalogs.Option> cfdiUseCombo;
    @FXML private TextArea notesField;
    @FXML private Label balanceLabel;
    @FXML private Label messageLabel;
    @FXML private TableView<Customer> table;
    @FXML private TableColumn<Customer,String> nameColumn;
    @FXML private TableColumn<Customer,String> phoneColumn;
    @FXML private TableColumn<Customer,String> emailColumn;
    @FXML private TableColumn<Customer,BigDecimal> balanceColumn;
    @FXML private TableColumn<Customer,Boolean> activeColumn;
    @FXML private Button deactivateButton;
    @FXML private Button reactivateButton;
    @FXML private TableView<SaleSummary> salesHistoryTable;
    @FXML private TableColumn<SaleSummary,String> historyFolioColumn;
    @FXML private TableColumn<SaleSummary,String> historyStatusColumn;
    @FXML private TableColumn<SaleSummary,LocalDateTime> historyDateColumn;
    @FXML private TableColumn<SaleSummary,BigDecimal> historyTotalColumn;
    @FXML private TableView<CustomerPayment> paymentsTable;
    @FXML private TableColumn<CustomerPayment,String> paymentFolioColumn;
    @FXML private TableColumn<CustomerPayment,String> paymentMethodColumn;
    @FXML private TableColumn<CustomerPayment,String> paymentCashierColumn;
    @FXML private TableColumn<CustomerPayment,LocalDateTime> paymentDateColumn;
    @FXML private TableColumn<CustomerPayment,BigDecimal> paymentAmountColumn;
    @FXML private TextField paymentAmountField;
    @FXML private TextField paymentReferenceField;
    @FXML private ComboBox<PaymentMethodOption> paymentMethodCombo;
    @FXML private Label paymentMessageLabel;

    @FXML
    public void initialize() {
        nameColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().displayName()));
        phoneColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().phone()));
        emailColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().email()));
        balanceColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().balance()));
        activeColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().active()));
        // Every selection change goes through select, including the change to null when the table
        // is reloaded, so the form always follows the table.
        table.getSelectionModel().selectedItemProperty().addListener((o,old,value)->select(value));
        historyFolioColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().folio()));
        historyDateColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().createdAt()));
        historyTotalColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().total()));
        historyStatusColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().status()));
        paymentFolioColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().folio()));
        paymentDateColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().createdAt()));
        paymentAmountColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().amount()));
        paymentMethodColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().method()));
        paymentCashierColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().cashier()));
        paymentMethodCombo.setItems(FXCollections.observableArrayList(
                new PaymentMethodOption("EFECTIVO", "Efectivo"),
                new PaymentMethodOption("TARJETA", "Tarjeta"),
                new PaymentMethodOption("TRANSFERENCIA", "Transferencia")));
        // Starts on Efectivo, so a payment can be registered without touching the combo.
        paymentMethodCombo.getSelectionModel().selectFirst();
        taxRegimeCombo.setItems(FXCollections.observableArrayList(SatCatalogs.TAX_REGIMES));
        cfdiUseCombo.setItems(FXCollections.observableArrayList(SatCatalogs.CFDI_USES));
        // refresh runs before newRecord, so the table is filled and the form starts empty with
        // both buttons disabled.
        refresh();
        newRecord();
    }

    @FXML private void refresh() { table.setItems(FXCollections.observableArrayList(service.search(searchField.getText()))); }
    @FXML private void newRecord() {
        // Resets the form and both history tables and sets selected to null, so the next save
        // creates a customer rather than updating one.
        selected=null; firstNameField.clear();lastNameField.clear();businessNameField.clear();rfcField.clear();phoneField.clear();emailField.clear();addressField.clear();notesField.clear();
        creditLimitField.clear();fiscalZipCodeField.clear();taxRegimeCombo.getSelectionModel().clearSelection();cfdiUseCombo.getSelectionModel().clearSelection();
        balanceLabel.setText("$0.00");salesHistoryTable.setItems(FXCollections.observableArrayList());paymentsTable.setItems(FXCollections.observableArrayList());updateButtons();
    }
    @FXML private void save() {
        try {
            // A blank or missing limit becomes null rather than zero. Text such as "1500.50"
            // becomes 1500.50, and "abc" throws NumberFormatException, which is caught below as a
            // non-numeric limit.
            BigDecimal creditLimit = creditLimitField.getText() == null || creditLimitField.getText().isBlank()
                    ? null : new BigDecimal(creditLimitField.getText().trim());
            // The form has no balance input, so an update carries the stored balance forward and a
            // new customer starts at zero.
            BigDecimal balance = selected == null ? BigDecimal.ZERO : selected.balance();
            String taxRegime = taxRegimeCombo.getValue() == null ? null : taxRegimeCombo.getValue().code();
            String cfdiUse = cfdiUseCombo.getValue() == null ? null : cfdiUseCombo.getValue().code();
            // Text fields are passed exactly as typed; no blank-to-null conversion happens here,
            // only for the credit limit and the combos.
            service.save(new Customer(selected==null?0:selected.id(),firstNameField.getText(),lastNameField.getText(),businessNameField.getText(),rfcField.getText(),phoneField.getText(),emailField.getText(),addressField.getText(),notesField.getText(),creditLimit,balance,taxRegime,cfdiUse,fiscalZipCodeField.getText(),true));
            // newRecord clears the selection state before refresh replaces the rows.
            newRecord(); refresh(); messageLabel.setText("Cliente guardado correctamente.");
        } catch (NumberFormatException e) { messageLabel.setText("El limite de credito debe ser numerico."); }
        catch (AppException e) { messageLabel.setText(e.getMessage()); }
    }
    /**
     * Asks for confirmation before deactivating; reactivate below does not ask.
     */
    @FXML private void deactivate() { if(selected!=null && com.belvavex.utils.DialogUtils.confirm("Desactivar cliente","Deseas desactivar el cliente?")){service.setActive(selected,false);newRecord();refresh();}}
    @FXML private void reactivate() { if(selected!=null){service.setActive(selected,true);newRecord();refresh();}}
    @FXML private void registerPayment() {
        if (selected == null) { paymentMessageLabel.setText("Selecciona un cliente."); return; }
        PaymentMethodOption method = paymentMethodCombo.getValue();
        try {
            // A blank amount trims to an empty string and throws NumberFormatException, reported
            // as a non-numeric amount; any other rejection comes from the service as an
            // AppException whose message is shown.
            BigDecimal amount = new BigDecimal(paymentAmountField.getText().trim());
            // With no method chosen the code falls back to EFECTIVO; the folio the service returns
            // is shown to the user.
            String folio = paymentService.register(selected, amount,
                    method == null ? "EFECTIVO" : method.code(), paymentReferenceField.getText(), null);
            paymentAmountField.clear();
            paymentReferenceField.clear();
            paymentMessageLabel.setText("Abono registrado: " + folio);
            // The id is kept before refresh because the reloaded table clears the selection and
            // sets selected to null; the refreshed row is selected again, which reloads the form,
            // the balance and both histories through select.
            long customerId = selected.id();
            refresh();
            table.getItems().stream().filter(item -> item.id() == customerId).findFirst()
                    .ifPresent(fresh -> table.getSelectionModel().select(fresh));
        } catch (NumberFormatException e) { paymentMessageLabel.setText("El importe del abono debe ser numerico."); }
        catch (AppException e) { paymentMessageLabel.setText(e.getMessage()); }
    }
    /**
     * Copies each field into the form. The credit limit uses toPlainString, so 1E+3 shows as 1000.
     * Each combo is cleared first and then set to the option whose code matches, staying empty
     * when the stored code is null or not in the catalog. A null balance shows as zero, and 250.00
     * shows as "$250.00". Buttons are updated on null too, which disables both.
     */
    private void select(Customer c){selected=c;if(c!=null){firstNameField.setText(c.firstName());lastNameField.setText(c.lastName());businessNameField.setText(c.businessName());rfcField.setText(c.rfc());phoneField.setText(c.phone());emailField.setText(c.email());addressField.setText(c.address());notesField.setText(c.notes());creditLimitField.setText(c.creditLimit()==null ? "" : c.creditLimit().toPlainString());fiscalZipCodeField.setText(c.fiscalZipCode());taxRegimeCombo.getSelectionModel().clearSelection();taxRegimeCombo.getItems().stream().filter(o -> o.code().equals(c.taxRegime())).findFirst().ifPresent(o -> taxRegimeCombo.getSelectionModel().select(o));cfdiUseCombo.getSelectionModel().clearSelection();cfdiUseCombo.getItems().stream().filter(o -> o.code().equals(c.cfdiUse())).findFirst().ifPresent(o -> cfdiUseCombo.getSelectionModel().select(o));balanceLabel.setText("$"+(c.balance()==null?BigDecimal.ZERO:c.balance()));reloadCustomerData(c.id());}updateButtons();}
    /**
     * Loads sales by id but payments through the selected field, so it relies on select having set
     * selected first. The balance label is then rewritten from the table row with the same id,
     * when there is one. A load failure shows its message under the payment form and leaves the
     * tables as they were.
     */
    private void reloadCustomerData(long customerId) {
        try {
            salesHistoryTable.setItems(FXCollections.observableArrayList(saleService.salesByCustomer(customerId)));
            paymentsTable.setItems(FXCollections.observableArrayList(paymentService.history(selected)));
            table.getItems().stream().filter(item -> item.id() == customerId).findFirst()
                    .ifPresent(fresh -> balanceLabel.setText("$"
                            + (fresh.balance() == null ? BigDecimal.ZERO : fresh.balance())));
        } catch (AppException e) { paymentMessageLabel.setText(e.getMessage()); }
    }
    /**
     * Deactivate is enabled only for a selected active customer and reactivate only for a selected
     * inactive one; with nothing selected both are disabled.
     */
    private void updateButtons(){boolean has=selected!=null;deactivateButton.setDisable(!has||!selected.active());reactivateButton.setDisable(!has||selected.active());}

    /**
     * The combo displays the label through toString, while code is the value registerPayment sends
     * to the service.
     */
    private record PaymentMethodOption(String code, String label) {
        @Override public String toString() { return label; }
    }
}
