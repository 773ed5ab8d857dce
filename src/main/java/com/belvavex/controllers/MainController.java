/*
 * Builds and drives the main window after login. initialize fills the header from the session user
 * and builds a sidebar holding only the modules NavigationService allows. It then runs any due
 * automatic backup and makes sure a cash session is open before the first view is shown. Every
 * menu button goes through loadModule, which refreshes the status badges, highlights the chosen
 * button and fills either the dashboard card area or moduleHost with an FXML view. A one-second
 * Timeline keeps the clock and cash status current until lock or logout stops it.
 */
package com.belvavex.controllers;

import com.belvavex.BelvaVexApplication;
import com.belvavex.exceptions.AppException;
import com.belvavex.models.Product;
import com.belvavex.models.SalesTotals;
import com.belvavex.models.User;
import com.belvavex.services.AuthService;
import com.belvavex.services.BackupService;
import com.belvavex.services.CashService;
import com.belvavex.services.NavigationService;
import com.belvavex.services.ReportService;
import com.belvavex.session.SessionManager;
import com.belvavex.utils.DialogUtils;
import com.belvavex.utils.FxmlLoader;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.Duration;

public class MainController {
    private final NavigationService navigationService = new NavigationService();
    private final AuthService authService = new AuthService();
    private final CashService cashService = new CashService();
    private final ReportService reportService = new ReportService();
    private final BackupService backupService = new BackupService();
    /**
     * Keyed by module key in insertion order; createNavButton registers every button it builds, so
     * each key must be unique or an earlier button would lose its highlighting.
     */
    private final Map<String, Button> navButtons = new LinkedHashMap<>();
    /** Stopped on logout and lock; the next login builds a new controller with its own. */
    private Timeline timeline;

    @FXML private Label appNameLabel;
    @FXML private Label userLabel;
    @FXML private Label roleLabel;
    @FXML private Label clockLabel;
    @FXML private Label breadcrumbLabel;
    @FXML private Label moduleTitleLabel;
    @FXML private Label cashStatusLabel;
    @FXML private Label inventoryAlertLabel;
    @FXML private VBox sidebarNav;
    @FXML private FlowPane dashboardCards;
    @FXML private Label contentMessageLabel;
    @FXML private VBox dashboardContent;
    @FXML private StackPane moduleHost;

    @FXML
    public void initialize() {
        // The header and the rest of setup assume SessionManager already holds the logged-in user.
        User user = SessionManager.requireUser();
        appNameLabel.setText("Universal Sale");
        userLabel.setText(user.fullName());
        roleLabel.setText(user.role().name());
        refreshInventoryAlert();
        updateCashStatus();

        buildMenu();
        backupService.autoBackupIfDue();
        // With no open cash session, the modal dialog blocks until it is closed, and then the
        // session is checked again. If it is still closed because the dialog was cancelled or
        // failed, the user lands on the cash module instead of the dashboard.
        if (cashService.currentOpenSession().isEmpty()) {
            showOpenCashDialog();
            updateCashStatus();
            if (cashService.currentOpenSession().isEmpty()) loadModule("Caja", "cash");
            else loadDashboard();
        } else {
            loadDashboard();
        }
        // Refresh clock and cash status every second
        timeline = new Timeline(new KeyFrame(Duration.seconds(1), e -> { updateClock(); updateCashStatus(); }));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
        // The first tick only fires after one second, so the clock and cash status are filled once
        // right away.
        updateClock();
        updateCashStatus();
    }

    private void buildMenu() {
        // Both the sidebar children and the button map are cleared so that rebuilding never leaves
        // duplicate buttons or stale map entries.
        sidebarNav.getChildren().clear();
        navButtons.clear();
        // The home button skips the canOpen check, so every user sees it.
        sidebarNav.getChildren().add(createNavButton("Inicio", "dashboard", this::loadDashboard));
        addNavButton("Vender", "pos");
        addNavButton("Productos", "products");
        addNavButton("Inventario", "inventory");
        addNavButton("Caja", "cash");
        addSection("Catalogos",
                new MenuEntry("Categorias", "categories"),
                new MenuEntry("Unidades", "units"),
                new MenuEntry("Clientes", "customers"),
                new MenuEntry("Proveedores", "suppliers"),
                new MenuEntry("Entradas", "purchases"));
        addSection("Ventas",
                new MenuEntry("Historial de ventas", "sales"),
                new MenuEntry("Cancelaciones", "cancellations"),
                new MenuEntry("Devoluciones", "returns"),
                new MenuEntry("Cortes", "cash-cuts"));
        addSection("Administracion",
                new MenuEntry("Reportes", "reports"),
                new MenuEntry("Usuarios", "users"),
                new MenuEntry("Empleados", "employees"));
        addSection("Sistema",
                new MenuEntry("Configuracion", "settings"),
                new MenuEntry("Respaldos", "backups"),
                new MenuEntry("Auditoria", "audit"));
    }

    private void addNavButton(String text, String moduleKey) {
        if (!canOpen(moduleKey)) return;
        sidebarNav.getChildren().add(createNavButton(text, moduleKey, () -> loadModule(text, moduleKey)));
    }

    /**
     * Only permitted entries become buttons, and the uppercased section header is added only when
     * at least one survives. For example, a role allowed just "reports" sees ADMINISTRACION with a
     * single button, and a role allowed none of the three sees no such section.
     */
    private void addSection(String title, MenuEntry... entries) {
        List<Button> buttons = new ArrayList<>();
        for (MenuEntry entry : entries) {
            if (!canOpen(entry.moduleKey())) continue;
            // Each lambda captures its own entry, so every button opens its own title and key.
            buttons.add(createNavButton(entry.title(), entry.moduleKey(), () -> loadModule(entry.title(), entry.moduleKey())));
        }
        if (buttons.isEmpty()) return;
        Label sectionLabel = new Label(title.toUpperCase());
        sectionLabel.getStyleClass().add("sidebar-section-label");
        sidebarNav.getChildren().add(sectionLabel);
        sidebarNav.getChildren().addAll(buttons);
    }

    private Button createNavButton(String text, String moduleKey, Runnable action) {
        Button button = new Button(text);
        button.getStyleClass().add("sidebar-nav-button");
        button.setMaxWidth(Double.MAX_VALUE);
        button.setOnAction(e -> action.run());
        navButtons.put(moduleKey, button);
        return button;
    }

    /**
     * setAll replaces the button's whole style class list with exactly one class. A key not in the
     * map, such as a fallback module, leaves every button in the inactive style.
     */
    private void setActiveNav(String moduleKey) {
        navButtons.forEach((key, button) -> button.getStyleClass().setAll(key.equals(moduleKey)
                ? "sidebar-nav-button-active" : "sidebar-nav-button"));
    }

    private boolean canOpen(String moduleKey) {
        // A module counts as allowed when any item in NavigationService's allowed menu has the
        // same key; the menu is queried again for each check.
        return navigationService.allowedMenu().stream().anyMatch(item -> item.moduleKey().equals(moduleKey));
    }

    private record MenuEntry(String title, String moduleKey) { }

    private void loadDashboard() { loadModule("Dashboard", "dashboard"); }

    /**
     * The status badges are refreshed and both content areas are cleared on every navigation. This
     * happens before the branch below picks the dashboard cards or an FXML view.
     */
    private void loadModule(String title, String moduleKey) {
        updateCashStatus();
        refreshInventoryAlert();
        setActiveNav(moduleKey);
        breadcrumbLabel.setText("Universal Sale / " + title);
        moduleTitleLabel.setText(title);
        dashboardCards.getChildren().clear();
        moduleHost.getChildren().clear();

        if ("dashboard".equals(moduleKey)) {
            // The dashboard branch has to show and manage dashboardContent again, because
            // showModuleView hides it for every other module.
            dashboardContent.setVisible(true); dashboardContent.setManaged(true);
            addDashboardCards(); contentMessageLabel.setText("Operacion local activa. Usa el menu superior para vender, administrar inventario, caja, clientes, proveedores, reportes, respaldos y auditoria.");
        } else if ("categories".equals(moduleKey)) {
            showModuleView("/fxml/categories.fxml");
        } else if ("units".equals(moduleKey)) {
            showModuleView("/fxml/units.fxml");
        } else if ("products".equals(moduleKey)) {
            showModuleView("/fxml/products.fxml");
        } else if ("customers".equals(moduleKey)) {
            showModuleView("/fxml/customers.fxml");
        } else if ("suppliers".equals(moduleKey)) {
            showModuleView("/fxml/suppliers.fxml");
        } else if ("cash".equals(moduleKey)) {
            showModuleView("/fxml/cash.fxml");
        } else if ("pos".equals(moduleKey)) {
            showModuleView("/fxml/pos.fxml");
        } else if ("sales".equals(moduleKey)) {
            showModuleView("/fxml/sales.fxml");
        } else if ("inventory".equals(moduleKey)) {
            showModuleView("/fxml/inventory.fxml");
        } else if ("purchases".equals(moduleKey)) {
            showModuleView("/fxml/purchases.fxml");
        } else if ("settings".equals(moduleKey)) {
            showModuleView("/fxml/settings.fxml");
        } else if ("audit".equals(moduleKey)) {
            showModuleView("/fxml/audit.fxml");
        } else if ("backups".equals(moduleKey)) {
            showModuleView("/fxml/backups.fxml");
        } else if ("reports".equals(moduleKey)) {
            showModuleView("/fxml/reports.fxml");
        } else if ("users".equals(moduleKey) || "employees".equals(moduleKey)) {
            showModuleView("/fxml/users.fxml");
        } else if ("cancellations".equals(moduleKey)) {
            showModuleView("/fxml/cancellations.fxml");
        } else if ("returns".equals(moduleKey)) {
            showModuleView("/fxml/returns.fxml");
        } else if ("cash-cuts".equals(moduleKey)) {
            showModuleView("/fxml/cash-cuts.fxml");
        } else {
            // An unknown key falls back to a single placeholder card on the dashboard area instead
            // of failing.
            dashboardContent.setVisible(true); dashboardContent.setManaged(true);
            addCard(title, "Disponible", "Acceso validado por permiso: " + moduleKey);
            contentMessageLabel.setText("Modulo disponible segun permisos del usuario.");
        }
    }

    /**
     * Setting managed to false as well as visible lets moduleHost take the space. Any load
     * exception is turned into an inline error panel, so navigation keeps working.
     */
    private void showModuleView(String fxml) {
        dashboardContent.setVisible(false);
        dashboardContent.setManaged(false);
        try {
            moduleHost.getChildren().setAll(FxmlLoader.load(fxml));
        } catch (Exception e) {
            moduleHost.getChildren().setAll(errorView("No se pudo abrir el modulo", e.getMessage()));
        }
    }

    private BorderPane errorView(String title, String detail) {
        BorderPane pane = new BorderPane();
        pane.getStyleClass().add("panel");
        pane.setPadding(new Insets(24));
        VBox box = new VBox(10);
        Label titleLabel = new Label(title);
        titleLabel.getStyleClass().add("section-title");
        // A null exception message falls back to pointing the user to the log file.
        Label detailLabel = new Label(detail == null ? "Revisa el archivo de logs." : detail);
        detailLabel.getStyleClass().add("error-text");
        detailLabel.setWrapText(true);
        box.getChildren().addAll(titleLabel, detailLabel);
        pane.setCenter(box);
        return pane;
    }

    private void addDashboardCards() {
        try {
            // The same day is passed as start and end, so the totals cover today only. An
            // AppException, for example when the role lacks permission, turns into a "-" card
            // instead of breaking the dashboard.
            SalesTotals totals = reportService.totals(LocalDate.now(), LocalDate.now());
            addCard("Ventas del dia", "$" + totals.total(), totals.count() + " ticket(s) registrados hoy.");
        } catch (AppException e) {
            addCard("Ventas del dia", "-", "Sin permiso para ver este dato.");
        }
        // The cash card shows the open session's expected amount and folio, or "Cerrada" when no
        // session is open.
        cashService.currentOpenSession().ifPresentOrElse(session ->
                addCard("Caja actual", "$" + session.expectedAmount(), "Caja abierta, folio " + session.folio() + "."), () ->
                addCard("Caja actual", "Cerrada", "Abre caja para operar efectivo."));
        try {
            int lowStock = reportService.lowStock().size();
            // With zero low-stock products the detail text reports no alerts; otherwise it points
            // to the inventory report.
            addCard("Productos en minimo", String.valueOf(lowStock), lowStock == 0 ? "Sin alertas de inventario." : "Revisa el reporte de inventario.");
        } catch (AppException e) {
            addCard("Productos en minimo", "-", "Sin permiso para ver este dato.");
        }
    }

    private void addCard(String title, String value, String detail) {
        VBox card = new VBox(8);
        card.getStyleClass().add("stat-card");
        card.setPadding(new Insets(16));
        Label titleLabel = new Label(title); titleLabel.getStyleClass().add("stat-title");
        Label valueLabel = new Label(value); valueLabel.getStyleClass().add("stat-value");
        Label detailLabel = new Label(detail); detailLabel.getStyleClass().add("muted"); detailLabel.setWrapText(true);
        card.getChildren().addAll(titleLabel, valueLabel, detailLabel);
        dashboardCards.getChildren().add(card);
    }

    @FXML
    private void lockSession() {
        // Locking and logging out follow the same steps and differ only in the confirmation text.
        // The timeline is stopped before the login screen is shown so this controller stops
        // updating its labels.
        if (DialogUtils.confirm("Bloquear sesion", "Se cerrara la pantalla principal y volveras al inicio de sesion.")) {
            timeline.stop();
            authService.logout();
            BelvaVexApplication.showLogin();
        }
    }

    @FXML
    private void logout() {
        if (DialogUtils.confirm("Cerrar sesion", "Deseas cerrar la sesion actual?")) {
            timeline.stop();
            authService.logout();
            BelvaVexApplication.showLogin();
        }
    }

    private void updateClock() {
        // The pattern gives a two-digit day and month, a four-digit year, and 24-hour time with
        // seconds.
        clockLabel.setText(LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")));
    }

    private void refreshInventoryAlert() {
        try {
            List<Product> lowStock = reportService.lowStock();
            if (lowStock.isEmpty()) {
                inventoryAlertLabel.setText("Inventario: sin alertas");
                inventoryAlertLabel.getStyleClass().setAll("badge-info");
                inventoryAlertLabel.setTooltip(null);
                return;
            }
            inventoryAlertLabel.setText(lowStock.size() + " producto(s) en minimo");
            inventoryAlertLabel.getStyleClass().setAll("badge-warning");
            StringBuilder detail = new StringBuilder();
            // Tooltip lists at most 8 products, the rest are summarized
            int shown = Math.min(lowStock.size(), 8);
            for (int i = 0; i < shown; i++) {
                Product product = lowStock.get(i);
                detail.append(product.name())
                        .append(" - quedan ").append(product.stock())
                        .append(" (minimo ").append(product.minStock()).append(")\n");
            }
            // With 11 low-stock products, 8 lines are listed and "+3 mas" is appended. With 8 or
            // fewer nothing is appended, and stripTrailing removes the last newline.
            if (lowStock.size() > shown) {
                detail.append("+").append(lowStock.size() - shown).append(" mas");
            }
            Tooltip tooltip = new Tooltip(detail.toString().stripTrailing());
            inventoryAlertLabel.setTooltip(tooltip);
        } catch (AppException e) {
            inventoryAlertLabel.setText("");
            inventoryAlertLabel.setTooltip(null);
        }
    }

    /**
     * This runs on every timeline tick. Any exception here shows the same text as having no open
     * session.
     */
    private void updateCashStatus() {
        try {
            cashService.currentOpenSession().ifPresentOrElse(session ->
                    cashStatusLabel.setText("Caja: abierta $" + session.expectedAmount()),
                    () -> cashStatusLabel.setText("Caja: sin apertura"));
        } catch (Exception e) {
            cashStatusLabel.setText("Caja: sin apertura");
        }
    }

    /**
     * showAndWait blocks until the dialog closes, which initialize relies on before it checks the
     * session again. A load failure shows an error dialog and returns, so initialize falls through
     * to the cash module.
     */
    private void showOpenCashDialog() {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/fxml/open-cash-dialog.fxml"));
            Parent root = loader.load();
            Stage stage = new Stage();
            stage.setTitle("Apertura de caja - Universal Sale");
            stage.initModality(Modality.APPLICATION_MODAL);
            stage.setScene(new Scene(root));
            // The dialog gets a fresh Scene, so the application stylesheet has to be attached here
            // for it to be styled.
            stage.getScene().getStylesheets().add(getClass().getResource("/css/app.css").toExternalForm());
            stage.sizeToScene();
            stage.setResizable(false);
            stage.showAndWait();
        } catch (Exception e) {
            DialogUtils.error("Apertura de caja", "No se pudo abrir la ventana de apertura de caja.");
        }
    }
}
