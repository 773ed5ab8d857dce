/*
 * Runs a point-of-sale screen in which a debounced product search fills a product table, and
 * chosen products are converted from the selected unit into the product's own unit and appended to
 * an observable cart. Cart edits, removals and the header discount all end in updateTotals, which
 * refreshes the labels. Charging first checks whether the discount needs supervisor approval, then
 * opens a modal payment dialog, builds a SaleRequest for SaleService, resets the screen and shows
 * a ticket preview. Sales can also be parked as drafts and restored later, and function keys F2 to
 * F9 reach these actions through a filter on the root node.
 */
package com.belvavex.controllers;

import com.belvavex.dto.CartItem;
import com.belvavex.dto.SaleRequest;
import com.belvavex.dto.SuspendedSaleDraft;
import com.belvavex.exceptions.AppException;
import com.belvavex.models.Customer;
import com.belvavex.models.Product;
import com.belvavex.models.Unit;
import com.belvavex.services.CustomerService;
import com.belvavex.services.ProductService;
import com.belvavex.services.SaleDraftService;
import com.belvavex.services.SaleService;
import com.belvavex.services.UnitService;

import java.math.BigDecimal;
import java.util.List;

import javafx.animation.PauseTransition;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;
import javafx.util.converter.BigDecimalStringConverter;

public class PosController {
    private final ProductService productService = new ProductService();
    private final CustomerService customerService = new CustomerService();
    private final SaleService saleService = new SaleService();
    private final SaleDraftService draftService = new SaleDraftService();
    private final UnitService unitService = new UnitService();
    /**
     * Bound to cartTable in initialize, so every add, set or remove shows at once; edits replace
     * the whole CartItem at its index instead of changing it in place.
     */
    private final ObservableList<CartItem> cart = FXCollections.observableArrayList();
    /**
     * Each keystroke restarts this 150 ms timer, so searchProducts runs once typing pauses instead
     * of on every character.
     */
    private final PauseTransition searchDebounce = new PauseTransition(Duration.millis(150));

    @FXML private VBox root;
    @FXML private TextField productSearchField;
    @FXML private TextField quantityField;
    @FXML private ComboBox<Unit> unitCombo;
    @FXML private Label unitEquivLabel;
    @FXML private ComboBox<Customer> customerCombo;
    @FXML private CheckBox wholesaleCheck;
    @FXML private TextField discountField;
    @FXML private TextField notesField;
    @FXML private Label subtotalLabel;
    @FXML private Label totalLabel;
    @FXML private Label messageLabel;
    @FXML private TableView<Product> productsTable;
    @FXML private TableColumn<Product, String> productCodeColumn;
    @FXML private TableColumn<Product, String> productNameColumn;
    @FXML private TableColumn<Product, BigDecimal> productPriceColumn;
    @FXML private TableColumn<Product, BigDecimal> productStockColumn;
    @FXML private TableView<CartItem> cartTable;
    @FXML private TableColumn<CartItem, String> cartProductColumn;
    @FXML private TableColumn<CartItem, BigDecimal> cartQtyColumn;
    @FXML private TableColumn<CartItem, BigDecimal> cartPriceColumn;
    @FXML private TableColumn<CartItem, BigDecimal> cartDiscountColumn;
    @FXML private TableColumn<CartItem, BigDecimal> cartSubtotalColumn;

    @FXML
    public void initialize() {
        productCodeColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().internalCode()));
        productNameColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().name()));
        // The price is read from wholesaleCheck when the cell is rendered, so toggling the box
        // changes shown prices only after a table refresh, which the listener on the checkbox
        // triggers.
        productPriceColumn.setCellValueFactory(c ->
                new SimpleObjectProperty<>(c.getValue().effectivePrice(wholesaleCheck.isSelected())));
        productStockColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().stock()));
        cartProductColumn.setCellValueFactory(c -> new SimpleStringProperty(c.getValue().product().name()));
        cartQtyColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().quantity()));
        cartPriceColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().unitPrice()));
        cartDiscountColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().lineDiscount()));
        cartSubtotalColumn.setCellValueFactory(c -> new SimpleObjectProperty<>(c.getValue().subtotal()));
        cartTable.setEditable(true);
        cartQtyColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BigDecimalStringConverter()));
        cartPriceColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BigDecimalStringConverter()));
        cartDiscountColumn.setCellFactory(TextFieldTableCell.forTableColumn(new BigDecimalStringConverter()));
        // All three edit commits pass the edited value plus the row's other two current values, so
        // updateCartLine is the single place where line edits are validated and applied.
        cartQtyColumn.setOnEditCommit(e -> updateCartLine(e.getRowValue(), e.getNewValue(), e.getRowValue().unitPrice(), e.getRowValue().lineDiscount()));
        cartPriceColumn.setOnEditCommit(e -> updateCartLine(e.getRowValue(), e.getRowValue().quantity(), e.getNewValue(), e.getRowValue().lineDiscount()));
        cartDiscountColumn.setOnEditCommit(e -> updateCartLine(e.getRowValue(), e.getRowValue().quantity(), e.getRowValue().unitPrice(), e.getNewValue()));
        cartTable.setItems(cart);

        quantityField.setText("1");
        discountField.setText("0.00");
        customerCombo.setItems(FXCollections.observableArrayList(customerService.active()));

        wholesaleCheck.selectedProperty().addListener((obs, old, v) -> productsTable.refresh());
        discountField.textProperty().addListener((obs, old, v) -> updateTotals());
        // An event filter runs in the capturing phase, so function keys reach handleShortcut even
        // when a focused text field or table would otherwise consume them.
        root.addEventFilter(KeyEvent.KEY_PRESSED, this::handleShortcut);
        productsTable.getSelectionModel().selectedItemProperty().addListener((obs, old, p) -> {
            if (p != null) syncUnitCombo(p);
        });
        quantityField.textProperty().addListener((obs, old, v) -> updateUnitEquivalence());
        unitCombo.valueProperty().addListener((obs, old, u) -> updateUnitEquivalence());
        searchDebounce.setOnFinished(e -> searchProducts());
        productSearchField.textProperty().addListener((obs, old, value) -> searchDebounce.playFromStart());
        // Down arrow moves from the search field into the first result row, so keyboard users can
        // pick a product without the mouse.
        productSearchField.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.DOWN && !productsTable.getItems().isEmpty()) {
                productsTable.requestFocus();
                productsTable.getSelectionModel().select(0);
                productsTable.getFocusModel().focus(0);
                event.consume();
            }
        });
        productsTable.addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if (event.getCode() == KeyCode.ENTER) {
                addSelectedProduct();
                event.consume();
            }
        });
        // Loads the product table once at startup instead of waiting for the first keystroke, and
        // fills the totals labels from the empty cart.
        searchProducts();
        updateTotals();
    }

    /**
     * Keys other than F2 to F9 fall through without being consumed, so normal typing is
     * unaffected.
     */
    private void handleShortcut(KeyEvent event) {
        switch (event.getCode()) {
            case F2 -> productSearchField.requestFocus();
            case F3 -> openCustomerSearch();
            case F4 -> charge();
            case F5 -> suspendSale();
            case F6 -> resumeSale();
            case F7 -> removeItem();
            case F8 -> newSale();
            case F9 -> discountField.requestFocus();
            default -> {}
        }
    }

    @FXML
    private void searchProducts() {
        // Replaces the table's items with a new list built from ProductService.search for the
        // current field text.
        productsTable.setItems(FXCollections.observableArrayList(productService.search(productSearchField.getText())));
    }

    /**
     * An exact code match is added straight away using the current quantity field; otherwise the
     * text is only used as a search filter.
     */
    @FXML
    private void scanProduct() {
        String code = productSearchField.getText();
        Product exact = productService.findExactCode(code);
        if (exact != null) {
            // Resets unitCombo to the scanned product's own unit first, so a unit left from a
            // previously selected product is not used for the conversion.
            syncUnitCombo(exact);
            addProductToCart(exact);
            // Clearing the field also restarts the debounce timer, so one more search runs after
            // the direct call below.
            productSearchField.clear();
            searchProducts();
        } else {
            searchProducts();
        }
    }

    /**
     * Offers only units compatible with the product's unit and preselects the product's unit, so a
     * default entry needs no conversion.
     */
    private void syncUnitCombo(Product product) {
        List<Unit> compatible = unitService.compatibleUnits(product.unit());
        unitCombo.setItems(FXCollections.observableArrayList(compatible));
        unitCombo.setValue(product.unit());
    }

    /**
     * Works from the table selection, not from a scanned product; the label is blanked when there
     * is no product, no unit, or the same unit id, and also when the quantity does not parse or
     * the conversion throws.
     */
    private void updateUnitEquivalence() {
        Product product = productsTable.getSelectionModel().getSelectedItem();
        Unit inputUnit = unitCombo.getValue();
        if (product == null || inputUnit == null || inputUnit.id() == product.unit().id()) {
            unitEquivLabel.setText("");
            return;
        }
        try {
            BigDecimal entered = new BigDecimal(quantityField.getText().trim());
            BigDecimal converted = unitService.convert(entered, inputUnit, product.unit());
            unitEquivLabel.setText("= " + converted.toPlainString() + " " + product.unit().abbreviation());
        } catch (Exception ignored) {
            unitEquivLabel.setText("");
        }
    }

    @FXML
    private void openCustomerSearch() {
        // The dialog has already closed when this returns; the customer is replaced only when one
        // was chosen, so cancelling keeps the current customer.
        CustomerSearchDialogController dialog = openCustomerSearchDialog();
        if (dialog.selectedCustomer() != null) customerCombo.setValue(dialog.selectedCustomer());
    }

    /**
     * The controller is read after showAndWait returns, so its selection is final; load failures
     * become an IllegalStateException that no caller in this class catches.
     */
    private CustomerSearchDialogController openCustomerSearchDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/customer-search-dialog.fxml"));
            Parent view = loader.load();
            Stage stage = new Stage();
            stage.setTitle("Buscar cliente");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(view));
            stage.getScene().getStylesheets().add(getClass().getResource("/css/app.css").toExternalForm());
            stage.sizeToScene();
            stage.showAndWait();
            return loader.getController();
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo abrir la busqueda de clientes.", e);
        }
    }

    @FXML
    private void addSelectedProduct() {
        Product product = productsTable.getSelectionModel().getSelectedItem();
        if (product == null) {
            messageLabel.setText("Selecciona un producto de la tabla.");
            return;
        }
        addProductToCart(product);
    }

    /**
     * Validates the typed quantity, converts it to the product's unit, prices it and appends a
     * cart line; parse errors and AppException are shown in messageLabel instead of being thrown.
     */
    private void addProductToCart(Product product) {
        try {
            BigDecimal enteredQty = new BigDecimal(quantityField.getText().trim());
            if (enteredQty.signum() <= 0) {
                messageLabel.setText("La cantidad debe ser mayor a cero.");
                return;
            }
            // Falls back to the product's own unit when the combo is empty, for example after
            // newSale clears its items.
            Unit inputUnit = unitCombo.getValue() != null ? unitCombo.getValue() : product.unit();
            BigDecimal qty = unitService.convert(enteredQty, inputUnit, product.unit());
            // Checked again after conversion because a positive entry in a small unit can convert
            // to zero at the precision the service keeps.
            if (qty.signum() <= 0) {
                messageLabel.setText("La cantidad convertida es demasiado pequena para la precision soportada.");
                return;
            }
            // The price is fixed when the line is added, so toggling wholesale later does not
            // reprice lines already in the cart.
            BigDecimal price = product.effectivePrice(wholesaleCheck.isSelected());
            // Each add appends a new line, even when the same product is already in the cart;
            // lines are not merged.
            cart.add(new CartItem(product, qty, price, BigDecimal.ZERO));
            updateTotals();
            messageLabel.setText("Producto agregado.");
            quantityField.setText("1");
            syncUnitCombo(product);
            // Bulk products return focus to the quantity field for the next entry, while others
            // return to the search field, ready for the next scan.
            if (product.bulkProduct()) {
                quantityField.requestFocus();
                quantityField.selectAll();
            } else {
                productSearchField.requestFocus();
                productSearchField.selectAll();
            }
        } catch (NumberFormatException e) {
            messageLabel.setText("La cantidad debe ser numerica.");
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    /**
     * Looks up the row by equality; if it has already left the cart, the edit is dropped.
     */
    private void updateCartLine(CartItem current, BigDecimal quantity, BigDecimal unitPrice, BigDecimal lineDiscount) {
        int index = cart.indexOf(current);
        if (index < 0) return;
        // A null value comes from the BigDecimalStringConverter when the cell text is empty;
        // refresh() redraws the cell from the unchanged cart, undoing the rejected edit on screen.
        if (quantity == null || quantity.signum() <= 0) {
            messageLabel.setText("La cantidad debe ser mayor a cero.");
            cartTable.refresh();
            return;
        }
        // Price and line discount may be zero, while quantity must be strictly positive.
        if (unitPrice == null || unitPrice.signum() < 0) {
            messageLabel.setText("El precio no puede ser negativo.");
            cartTable.refresh();
            return;
        }
        if (lineDiscount == null || lineDiscount.signum() < 0) {
            messageLabel.setText("El descuento de la partida no puede ser negativo.");
            cartTable.refresh();
            return;
        }
        cart.set(index, new CartItem(current.product(), quantity, unitPrice, lineDiscount));
        updateTotals();
    }

    @FXML
    private void removeItem() {
        CartItem item = cartTable.getSelectionModel().getSelectedItem();
        if (item != null) {
            // Removes by object equality, so with duplicate equal lines the first match is
            // removed.
            cart.remove(item);
            updateTotals();
        }
    }

    @FXML
    private void newSale() {
        // Resets only this screen's inputs; the product table is not reloaded here, so charge
        // calls searchProducts itself afterwards.
        cart.clear();
        quantityField.setText("1");
        unitCombo.getItems().clear();
        unitEquivLabel.setText("");
        discountField.setText("0.00");
        notesField.clear();
        wholesaleCheck.setSelected(false);
        // setValue also clears a customer picked in the search dialog, which is not in the list.
        customerCombo.setValue(null);
        updateTotals();
        messageLabel.setText("");
    }

    @FXML
    private void updateTotals() {
        BigDecimal subtotal = saleService.subtotal(cart);
        subtotalLabel.setText("$" + subtotal);
        BigDecimal discount = parseDiscount();
        BigDecimal total = subtotal.subtract(discount);
        if (total.signum() < 0) total = BigDecimal.ZERO;
        totalLabel.setText("$" + total);
    }

    /**
     * Blank, non-numeric or negative text all count as zero; for example "abc" and "-5" both give
     * 0, and "12.5" gives 12.5.
     */
    private BigDecimal parseDiscount() {
        try {
            BigDecimal discount = new BigDecimal(discountField.getText().trim());
            return discount.signum() < 0 ? BigDecimal.ZERO : discount;
        } catch (Exception e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * Order matters: supervisor authorization, then payment, then saving, then resetting;
     * cancelling at either dialog leaves the cart untouched.
     */
    @FXML
    private void charge() {
        if (cart.isEmpty()) {
            messageLabel.setText("Agrega al menos un producto a la venta.");
            return;
        }
        BigDecimal subtotal = saleService.subtotal(cart);
        BigDecimal discount = parseDiscount();
        String discountReason = null;
        Long discountAuthorizedBy = null;
        // Authorization is asked before payment, so a refused approval never opens the payment
        // dialog.
        if (saleService.requiresDiscountAuthorization(subtotal, discount)) {
            SupervisorAuthDialogController auth = openSupervisorDialog();
            if (!auth.isConfirmed()) {
                messageLabel.setText("El descuento requiere autorizacion de un supervisor.");
                return;
            }
            discountAuthorizedBy = auth.authorizedBy().id();
            discountReason = "Autorizado por " + auth.authorizedBy().fullName();
        }
        // Uses the same floor at zero as updateTotals, so the amount sent to the payment dialog
        // matches the shown total.
        BigDecimal total = subtotal.subtract(discount);
        if (total.signum() < 0) total = BigDecimal.ZERO;
        PaymentDialogController payment = openPaymentDialog(total);
        if (!payment.isConfirmed()) {
            messageLabel.setText("Cobro cancelado.");
            return;
        }
        try {
            // The cart is copied into a list snapshot, so the request is not affected when newSale
            // clears the cart below.
            SaleRequest request = new SaleRequest(
                    cart.stream().toList(), customerCombo.getValue(), payment.payments(), discount,
                    discountReason, discountAuthorizedBy, notesField.getText());
            // The folio from the saved sale is reused for the change calculation, the ticket lines
            // and the preview file name.
            String folio = saleService.completeSale(request);
            BigDecimal changeAmount = saleService.change(request, total);
            List<String> ticketLines = saleService.saleTicketLines(folio, request, total, changeAmount);
            // The screen is reset and the product table reloaded before the modal preview opens,
            // so the cashier returns to an empty sale; an AppException skips this and leaves the
            // cart for a retry.
            newSale();
            searchProducts();
            messageLabel.setText("Venta registrada: " + folio);
            PrintPreviewController.open("Ticket de venta " + folio, ticketLines, true, folio);
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    /**
     * Saves only the cart lines, customer and notes; header discount and wholesale state are not
     * passed to the draft.
     */
    @FXML
    private void suspendSale() {
        if (cart.isEmpty()) {
            messageLabel.setText("No hay productos en el carrito para suspender.");
            return;
        }
        try {
            String folio = draftService.suspend(customerCombo.getValue(), notesField.getText(), cart.stream().toList());
            newSale();
            messageLabel.setText("Venta suspendida: " + folio);
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    /**
     * cart.setAll drops whatever was in the cart without suspending it; discount and wholesale
     * keep their current values because the draft carries none.
     */
    @FXML
    private void resumeSale() {
        SuspendedSalesDialogController dialog = openSuspendedSalesDialog();
        if (!dialog.isConfirmed()) return;
        try {
            SuspendedSaleDraft draft = draftService.resume(dialog.selectedFolio());
            cart.setAll(draft.items());
            customerCombo.getSelectionModel().select(draft.customer());
            notesField.setText(draft.notes());
            updateTotals();
            messageLabel.setText("Venta recuperada.");
        } catch (AppException e) {
            messageLabel.setText(e.getMessage());
        }
    }

    /**
     * init runs before the stage is shown, so the dialog has the amount due when it first renders;
     * its result is read after showAndWait returns.
     */
    private PaymentDialogController openPaymentDialog(BigDecimal totalDue) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/payment-dialog.fxml"));
            Parent view = loader.load();
            PaymentDialogController controller = loader.getController();
            controller.init(totalDue);
            Stage stage = new Stage();
            stage.setTitle("Cobrar venta");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(view));
            stage.getScene().getStylesheets().add(getClass().getResource("/css/app.css").toExternalForm());
            stage.sizeToScene();
            stage.showAndWait();
            return controller;
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo abrir la ventana de cobro.", e);
        }
    }

    /**
     * The returned controller is queried for isConfirmed and authorizedBy after the window closes;
     * load failures become an IllegalStateException.
     */
    private SupervisorAuthDialogController openSupervisorDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/supervisor-auth-dialog.fxml"));
            Parent view = loader.load();
            SupervisorAuthDialogController controller = loader.getController();
            controller.init("sales.cancel");
            Stage stage = new Stage();
            stage.setTitle("Autorizacion de supervisor");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(view));
            stage.getScene().getStylesheets().add(getClass().getResource("/css/app.css").toExternalForm());
            stage.sizeToScene();
            stage.setResizable(false);
            stage.showAndWait();
            return controller;
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo abrir la autorizacion de supervisor.", e);
        }
    }

    /**
     * Same pattern as the other dialogs: blocking modal window, controller read after close, load
     * failures wrapped in IllegalStateException.
     */
    private SuspendedSalesDialogController openSuspendedSalesDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/suspended-sales-dialog.fxml"));
            Parent view = loader.load();
            Stage stage = new Stage();
            stage.setTitle("Ventas suspendidas");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(view));
            stage.getScene().getStylesheets().add(getClass().getResource("/css/app.css").toExternalForm());
            stage.sizeToScene();
            stage.showAndWait();
            return loader.getController();
        } catch (Exception e) {
            throw new IllegalStateException("No se pudo abrir las ventas suspendidas.", e);
        }
    }
}
