package com.belvavex.database;

import com.belvavex.config.AppConfig;
import com.belvavex.utils.PasswordHasher;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;

/**
 * Static-only utility class: it is final, and its constructor is private, so the only way in is
 * initialize; the other helpers are all private and share the one Connection it opens.
 */
public final class DatabaseInitializer {
    /**
     * Private so no instance is ever created.
     */
    private DatabaseInitializer() {
    }

    /**
     * Entry point for schema setup. The directories step runs before any connection is opened. The
     * connection is then used as a single transaction for tables, migrations, indexes and seeds.
     * Because each step checks before it writes, calling this on every start is expected and
     * leaves an up-to-date database unchanged apart from any rows or columns that are still
     * missing.
     */
    public static void initialize() {
        AppConfig.ensureApplicationDirectories();
        try (Connection connection = Database.getConnection()) {
            // With auto-commit on, each CREATE, ALTER and INSERT would commit by itself, and a
            // failure halfway would leave a partly built schema on disk. Turning it off means
            // nothing is committed unless every step below succeeds.
            connection.setAutoCommit(false);
            createTables(connection);
            // Migrations run before seeding because seedStandardUnits inserts unit_group and
            // factor_to_base. On a units table that was created without those columns, that INSERT
            // only works once these ALTERs have added them.
            applyLightweightMigrations(connection);
            createIndexes(connection);
            // Seeding comes last so every insert sees the final column set and all its indexes.
            seedInitialData(connection);
            // Commit has to come before DemoDataSeeder runs. That seeder opens its own connection
            // and relies on the units and categories created here.
            connection.commit();
            // This still runs inside the try, so the connection stays open until it returns.
            // Whatever it does, the schema and seed rows above are already committed and cannot be
            // undone by it.
            DemoDataSeeder.seedIfEnabled();
        } catch (SQLException e) {
            // Wrapped in an unchecked exception so callers need no throws clause. A failed
            // initialization aborts startup instead of continuing with a half-ready database.
            throw new IllegalStateException("No se pudo inicializar SQLite.", e);
        }
    }

    /**
     * Brings tables that already exist with fewer columns up to the current shape. CREATE TABLE IF
     * NOT EXISTS never changes an existing table, so new columns can only arrive this way. On a
     * fresh database, the columns already declared in createTables are found and skipped. These
     * include products.wholesale_price, customers.balance, purchases.payment_method and
     * units.unit_group. Others exist only through these calls, for example all the cash_sessions
     * USD and exchange_rate columns, business_settings.max_discount_percent_no_auth and
     * customers.cfdi_use.
     */
    private static void applyLightweightMigrations(Connection c) throws SQLException {
        // SQLite's ADD COLUMN only accepts NOT NULL when a non-null DEFAULT is given. That is why
        // every NOT NULL column here carries one, and rows that already exist take that default, 0
        // in this case.
        addColumnIfMissing(c, "cash_sessions", "initial_usd_amount", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(c, "cash_sessions", "expected_usd_amount", "INTEGER NOT NULL DEFAULT 0");
        // Columns added without NOT NULL or DEFAULT read as NULL on every row that existed before
        // the ALTER.
        addColumnIfMissing(c, "cash_sessions", "counted_usd_amount", "INTEGER");
        addColumnIfMissing(c, "cash_sessions", "difference_usd_amount", "INTEGER");
        addColumnIfMissing(c, "cash_sessions", "exchange_rate", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(c, "cash_sessions", "authorized_by", "INTEGER");
        // Purchases already stored get the default method string. New rows from createTables get
        // the same default, so old and new databases agree.
        addColumnIfMissing(c, "purchases", "payment_method", "TEXT NOT NULL DEFAULT 'EFECTIVO_CAJA'");
        addColumnIfMissing(c, "business_settings", "max_discount_percent_no_auth", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(c, "products", "wholesale_price", "INTEGER");
        addColumnIfMissing(c, "products", "max_stock", "INTEGER");
        addColumnIfMissing(c, "products", "bulk_product", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(c, "customers", "credit_limit", "INTEGER");
        addColumnIfMissing(c, "customers", "balance", "INTEGER NOT NULL DEFAULT 0");
        addColumnIfMissing(c, "customers", "tax_regime", "TEXT");
        addColumnIfMissing(c, "customers", "cfdi_use", "TEXT");
        addColumnIfMissing(c, "customers", "fiscal_zip_code", "TEXT");
        addColumnIfMissing(c, "business_settings", "tax_regime", "TEXT");
        addColumnIfMissing(c, "business_settings", "fiscal_zip_code", "TEXT");
        // Units already present when this column is added all become 'CONTEO' with factor 1.
        // seedStandardUnits does not revisit them, because it skips any abbreviation that already
        // exists.
        addColumnIfMissing(c, "units", "unit_group", "TEXT NOT NULL DEFAULT 'CONTEO'");
        addColumnIfMissing(c, "units", "factor_to_base", "REAL NOT NULL DEFAULT 1");
    }

    // Adds the column only when PRAGMA table_info does not already list it.
    private static void addColumnIfMissing(Connection c, String table, String column, String definition) throws SQLException {
        try (Statement statement = c.createStatement();
             ResultSet rs = statement.executeQuery("PRAGMA table_info(" + table + ")")) {
            while (rs.next()) {
                // Compared ignoring case because SQLite treats column names case-insensitively. A
                // column stored as "Balance" would still count as present, and a second ADD COLUMN
                // for it would fail.
                if (column.equalsIgnoreCase(rs.getString("name"))) {
                    return;
                }
            }
        }
        // Reached only when the loop found no matching column. The first statement and its result
        // set are already closed by then.
        try (Statement statement = c.createStatement()) {
            statement.execute("ALTER TABLE " + table + " ADD COLUMN " + column + " " + definition);
        }
    }

    /**
     * Declares the full current schema. Every statement is IF NOT EXISTS, so an existing table
     * keeps whatever columns it was created with, which is why applyLightweightMigrations follows.
     * Timestamps are TEXT columns, and seedInitialData fills them with LocalDateTime.toString()
     * values. Flags such as active, allow_negative_inventory or must_change_password are INTEGER
     * columns defaulting to 0 or 1, since SQLite has no boolean type.
     */
    private static void createTables(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("""
                    CREATE TABLE IF NOT EXISTS database_versions (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        version TEXT NOT NULL UNIQUE,
                        applied_at TEXT NOT NULL
                    )
                    """);

            // CHECK (id = 1) limits this table to a single row. seedInitialData inserts that row
            // with id 1, and any insert with another id is rejected by SQLite.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS business_settings (
                        id INTEGER PRIMARY KEY CHECK (id = 1),
                        commercial_name TEXT NOT NULL,
                        legal_name TEXT,
                        rfc TEXT,
                        address TEXT,
                        phone TEXT,
                        email TEXT,
                        logo_path TEXT,
                        currency TEXT NOT NULL DEFAULT 'MXN',
                        currency_symbol TEXT NOT NULL DEFAULT '$',
                        decimals INTEGER NOT NULL DEFAULT 2,
                        default_tax_rate INTEGER NOT NULL DEFAULT 0,
                        ticket_message TEXT NOT NULL,
                        return_policy TEXT NOT NULL,
                        allow_negative_inventory INTEGER NOT NULL DEFAULT 0,
                        require_customer_on_sale INTEGER NOT NULL DEFAULT 0,
                        default_printer TEXT,
                        ticket_width_mm INTEGER NOT NULL DEFAULT 80,
                        backup_path TEXT,
                        theme TEXT NOT NULL DEFAULT 'light',
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS roles (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT NOT NULL UNIQUE,
                        description TEXT,
                        active INTEGER NOT NULL DEFAULT 1,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS permissions (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        code TEXT NOT NULL UNIQUE,
                        module TEXT NOT NULL,
                        description TEXT NOT NULL
                    )
                    """);

            // The composite primary key allows each role/permission pair at most once.
            // seedRolePermissions relies on this: its INSERT OR IGNORE skips pairs that already
            // exist instead of duplicating them.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS role_permissions (
                        role_id INTEGER NOT NULL,
                        permission_id INTEGER NOT NULL,
                        PRIMARY KEY (role_id, permission_id),
                        FOREIGN KEY (role_id) REFERENCES roles(id),
                        FOREIGN KEY (permission_id) REFERENCES permissions(id)
                    )
                    """);

            // username is UNIQUE, and insertIfMissing keys the seeded administrator on it. role_id
            // is mandatory, so every user needs an existing role id at insert time.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS users (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        username TEXT NOT NULL UNIQUE,
                        password_hash TEXT NOT NULL,
                        full_name TEXT NOT NULL,
                        email TEXT,
                        phone TEXT,
                        job_title TEXT,
                        photo_path TEXT,
                        role_id INTEGER NOT NULL,
                        active INTEGER NOT NULL DEFAULT 1,
                        locked_until TEXT,
                        failed_attempts INTEGER NOT NULL DEFAULT 0,
                        must_change_password INTEGER NOT NULL DEFAULT 0,
                        hired_at TEXT,
                        last_access_at TEXT,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL,
                        FOREIGN KEY (role_id) REFERENCES roles(id)
                    )
                    """);

            // The composite key allows one row per user and permission, and the allowed column
            // holds that row's value, defaulting to 1.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS user_permissions (
                        user_id INTEGER NOT NULL,
                        permission_id INTEGER NOT NULL,
                        allowed INTEGER NOT NULL DEFAULT 1,
                        PRIMARY KEY (user_id, permission_id),
                        FOREIGN KEY (user_id) REFERENCES users(id),
                        FOREIGN KEY (permission_id) REFERENCES permissions(id)
                    )
                    """);

            // Indexed on (username, attempted_at) in createIndexes, which serves lookups of one
            // user's attempts by time.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS login_attempts (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        username TEXT NOT NULL,
                        success INTEGER NOT NULL,
                        message TEXT NOT NULL,
                        attempted_at TEXT NOT NULL,
                        workstation TEXT,
                        local_ip TEXT
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS cash_registers (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT NOT NULL UNIQUE,
                        active INTEGER NOT NULL DEFAULT 1,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL
                    )
                    """);

            // This declaration has no USD, exchange_rate or authorized_by columns;
            // applyLightweightMigrations adds them to new and existing databases alike.
            // counted_amount and difference_amount are nullable, while expected_amount defaults to
            // 0.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS cash_sessions (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        folio TEXT NOT NULL UNIQUE,
                        cash_register_id INTEGER NOT NULL,
                        user_id INTEGER NOT NULL,
                        opened_at TEXT NOT NULL,
                        closed_at TEXT,
                        initial_amount INTEGER NOT NULL,
                        expected_amount INTEGER NOT NULL DEFAULT 0,
                        counted_amount INTEGER,
                        difference_amount INTEGER,
                        status TEXT NOT NULL,
                        notes TEXT,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL,
                        FOREIGN KEY (cash_register_id) REFERENCES cash_registers(id),
                        FOREIGN KEY (user_id) REFERENCES users(id)
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS cash_movements (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        cash_session_id INTEGER NOT NULL,
                        type TEXT NOT NULL,
                        amount INTEGER NOT NULL,
                        reference TEXT,
                        reason TEXT NOT NULL,
                        user_id INTEGER NOT NULL,
                        created_at TEXT NOT NULL,
                        FOREIGN KEY (cash_session_id) REFERENCES cash_sessions(id),
                        FOREIGN KEY (user_id) REFERENCES users(id)
                    )
                    """);

            // The column defaults for color and icon are the same values the seeded "General"
            // category is inserted with.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS categories (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT NOT NULL UNIQUE,
                        color TEXT NOT NULL DEFAULT '#2563EB',
                        icon TEXT NOT NULL DEFAULT 'box',
                        active INTEGER NOT NULL DEFAULT 1,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL
                    )
                    """);

            // Both name and abbreviation are UNIQUE. seedStandardUnits checks only the
            // abbreviation, so the name constraint is what its OR IGNORE can run into.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS units (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT NOT NULL UNIQUE,
                        abbreviation TEXT NOT NULL UNIQUE,
                        unit_group TEXT NOT NULL DEFAULT 'CONTEO',
                        factor_to_base REAL NOT NULL DEFAULT 1,
                        active INTEGER NOT NULL DEFAULT 1,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS brands (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        name TEXT NOT NULL UNIQUE,
                        active INTEGER NOT NULL DEFAULT 1,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL
                    )
                    """);

            // barcode and sku are UNIQUE but nullable; SQLite allows any number of NULLs in a
            // UNIQUE column, so products without either do not collide. internal_code, by
            // contrast, is required and unique.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS products (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        internal_code TEXT NOT NULL UNIQUE,
                        barcode TEXT UNIQUE,
                        sku TEXT UNIQUE,
                        name TEXT NOT NULL,
                        description TEXT,
                        category_id INTEGER NOT NULL,
                        unit_id INTEGER NOT NULL,
                        brand_id INTEGER,
                        purchase_price INTEGER NOT NULL DEFAULT 0,
                        sale_price INTEGER NOT NULL,
                        wholesale_price INTEGER,
                        stock_quantity INTEGER NOT NULL DEFAULT 0,
                        min_stock INTEGER NOT NULL DEFAULT 0,
                        max_stock INTEGER,
                        tax_rate INTEGER NOT NULL DEFAULT 0,
                        bulk_product INTEGER NOT NULL DEFAULT 0,
                        allow_negative_inventory INTEGER NOT NULL DEFAULT 0,
                        image_path TEXT,
                        active INTEGER NOT NULL DEFAULT 1,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL,
                        FOREIGN KEY (category_id) REFERENCES categories(id),
                        FOREIGN KEY (unit_id) REFERENCES units(id),
                        FOREIGN KEY (brand_id) REFERENCES brands(id)
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS product_prices (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        product_id INTEGER NOT NULL,
                        price_type TEXT NOT NULL,
                        amount INTEGER NOT NULL,
                        active INTEGER NOT NULL DEFAULT 1,
                        created_at TEXT NOT NULL,
                        FOREIGN KEY (product_id) REFERENCES products(id)
                    )
                    """);

            // Each movement stores the quantity before, the change and the quantity after, with a
            // unique folio. Lookups by product over time are served by idx_inventory_product.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS inventory_movements (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        folio TEXT NOT NULL UNIQUE,
                        product_id INTEGER NOT NULL,
                        type TEXT NOT NULL,
                        previous_quantity INTEGER NOT NULL,
                        movement_quantity INTEGER NOT NULL,
                        resulting_quantity INTEGER NOT NULL,
                        cost INTEGER NOT NULL DEFAULT 0,
                        reference TEXT,
                        reason TEXT NOT NULL,
                        user_id INTEGER NOT NULL,
                        created_at TEXT NOT NULL,
                        FOREIGN KEY (product_id) REFERENCES products(id),
                        FOREIGN KEY (user_id) REFERENCES users(id)
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS customers (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        first_name TEXT NOT NULL,
                        last_name TEXT,
                        business_name TEXT,
                        rfc TEXT,
                        curp TEXT,
                        phone TEXT,
                        email TEXT,
                        address TEXT,
                        postal_code TEXT,
                        notes TEXT,
                        credit_limit INTEGER,
                        balance INTEGER NOT NULL DEFAULT 0,
                        active INTEGER NOT NULL DEFAULT 1,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS suppliers (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        legal_name TEXT NOT NULL,
                        business_name TEXT,
                        rfc TEXT,
                        contact_name TEXT,
                        phone TEXT,
                        email TEXT,
                        address TEXT,
                        notes TEXT,
                        active INTEGER NOT NULL DEFAULT 1,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL
                    )
                    """);

            // supplier_id is nullable, so a purchase can be recorded with no supplier.
            // payment_method has the same default that the migration applies to older databases.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS purchases (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        folio TEXT NOT NULL UNIQUE,
                        supplier_id INTEGER,
                        purchase_date TEXT NOT NULL,
                        subtotal INTEGER NOT NULL,
                        taxes INTEGER NOT NULL,
                        total INTEGER NOT NULL,
                        payment_method TEXT NOT NULL DEFAULT 'EFECTIVO_CAJA',
                        notes TEXT,
                        user_id INTEGER NOT NULL,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL,
                        FOREIGN KEY (supplier_id) REFERENCES suppliers(id),
                        FOREIGN KEY (user_id) REFERENCES users(id)
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS purchase_items (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        purchase_id INTEGER NOT NULL,
                        product_id INTEGER NOT NULL,
                        quantity INTEGER NOT NULL,
                        cost INTEGER NOT NULL,
                        subtotal INTEGER NOT NULL,
                        taxes INTEGER NOT NULL,
                        total INTEGER NOT NULL,
                        FOREIGN KEY (purchase_id) REFERENCES purchases(id),
                        FOREIGN KEY (product_id) REFERENCES products(id)
                    )
                    """);

            // customer_id, cash_register_id and cash_session_id are all nullable, while cashier_id
            // is required.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS sales (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        folio TEXT NOT NULL UNIQUE,
                        customer_id INTEGER,
                        cashier_id INTEGER NOT NULL,
                        cash_register_id INTEGER,
                        cash_session_id INTEGER,
                        subtotal INTEGER NOT NULL,
                        taxes INTEGER NOT NULL,
                        discount INTEGER NOT NULL DEFAULT 0,
                        total INTEGER NOT NULL,
                        status TEXT NOT NULL,
                        notes TEXT,
                        created_at TEXT NOT NULL,
                        updated_at TEXT NOT NULL,
                        FOREIGN KEY (customer_id) REFERENCES customers(id),
                        FOREIGN KEY (cashier_id) REFERENCES users(id),
                        FOREIGN KEY (cash_register_id) REFERENCES cash_registers(id),
                        FOREIGN KEY (cash_session_id) REFERENCES cash_sessions(id)
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS sale_items (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        sale_id INTEGER NOT NULL,
                        product_id INTEGER NOT NULL,
                        quantity INTEGER NOT NULL,
                        unit_price INTEGER NOT NULL,
                        discount INTEGER NOT NULL DEFAULT 0,
                        taxes INTEGER NOT NULL,
                        subtotal INTEGER NOT NULL,
                        total INTEGER NOT NULL,
                        FOREIGN KEY (sale_id) REFERENCES sales(id),
                        FOREIGN KEY (product_id) REFERENCES products(id)
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS sale_payments (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        sale_id INTEGER NOT NULL,
                        method TEXT NOT NULL,
                        amount INTEGER NOT NULL,
                        reference TEXT,
                        created_at TEXT NOT NULL,
                        FOREIGN KEY (sale_id) REFERENCES sales(id)
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS suspended_sales (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        folio TEXT NOT NULL UNIQUE,
                        payload TEXT NOT NULL,
                        user_id INTEGER NOT NULL,
                        created_at TEXT NOT NULL,
                        FOREIGN KEY (user_id) REFERENCES users(id)
                    )
                    """);

            // sale_id is not unique here, so one sale can have several returns. cancellations,
            // below, allows only one per sale.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS returns (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        folio TEXT NOT NULL UNIQUE,
                        sale_id INTEGER NOT NULL,
                        user_id INTEGER NOT NULL,
                        authorized_by INTEGER,
                        total INTEGER NOT NULL,
                        method TEXT NOT NULL,
                        reason TEXT NOT NULL,
                        created_at TEXT NOT NULL,
                        FOREIGN KEY (sale_id) REFERENCES sales(id),
                        FOREIGN KEY (user_id) REFERENCES users(id),
                        FOREIGN KEY (authorized_by) REFERENCES users(id)
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS return_items (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        return_id INTEGER NOT NULL,
                        sale_item_id INTEGER NOT NULL,
                        quantity INTEGER NOT NULL,
                        amount INTEGER NOT NULL,
                        FOREIGN KEY (return_id) REFERENCES returns(id),
                        FOREIGN KEY (sale_item_id) REFERENCES sale_items(id)
                    )
                    """);

            // sale_id is UNIQUE, so a second cancellation for the same sale fails at the database
            // level.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS cancellations (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        folio TEXT NOT NULL UNIQUE,
                        sale_id INTEGER NOT NULL UNIQUE,
                        user_id INTEGER NOT NULL,
                        authorized_by INTEGER,
                        reason TEXT NOT NULL,
                        created_at TEXT NOT NULL,
                        FOREIGN KEY (sale_id) REFERENCES sales(id),
                        FOREIGN KEY (user_id) REFERENCES users(id),
                        FOREIGN KEY (authorized_by) REFERENCES users(id)
                    )
                    """);

            // sale_id and product_id are both nullable, while requester and authorizer are both
            // required.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS discount_authorizations (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        sale_id INTEGER,
                        product_id INTEGER,
                        requested_by INTEGER NOT NULL,
                        authorized_by INTEGER NOT NULL,
                        amount INTEGER NOT NULL,
                        reason TEXT NOT NULL,
                        created_at TEXT NOT NULL,
                        FOREIGN KEY (sale_id) REFERENCES sales(id),
                        FOREIGN KEY (product_id) REFERENCES products(id),
                        FOREIGN KEY (requested_by) REFERENCES users(id),
                        FOREIGN KEY (authorized_by) REFERENCES users(id)
                    )
                    """);

            // user_id is nullable, so entries can be stored without a user.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS audit_logs (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        user_id INTEGER,
                        action TEXT NOT NULL,
                        module TEXT NOT NULL,
                        entity TEXT,
                        entity_id TEXT,
                        description TEXT NOT NULL,
                        old_value TEXT,
                        new_value TEXT,
                        created_at TEXT NOT NULL,
                        workstation TEXT,
                        local_ip TEXT,
                        result TEXT NOT NULL,
                        FOREIGN KEY (user_id) REFERENCES users(id)
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS backups (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        folio TEXT NOT NULL UNIQUE,
                        file_path TEXT NOT NULL,
                        size_bytes INTEGER NOT NULL,
                        created_by INTEGER NOT NULL,
                        created_at TEXT NOT NULL,
                        notes TEXT,
                        FOREIGN KEY (created_by) REFERENCES users(id)
                    )
                    """);

            s.execute("""
                    CREATE TABLE IF NOT EXISTS customer_payments (
                        id INTEGER PRIMARY KEY AUTOINCREMENT,
                        folio TEXT NOT NULL UNIQUE,
                        customer_id INTEGER NOT NULL,
                        amount INTEGER NOT NULL,
                        method TEXT NOT NULL,
                        reference TEXT,
                        notes TEXT,
                        user_id INTEGER NOT NULL,
                        created_at TEXT NOT NULL,
                        FOREIGN KEY (customer_id) REFERENCES customers(id),
                        FOREIGN KEY (user_id) REFERENCES users(id)
                    )
                    """);

            // A key/value table: the TEXT primary key holds one row per key.
            s.execute("""
                    CREATE TABLE IF NOT EXISTS system_settings (
                        key TEXT PRIMARY KEY,
                        value TEXT NOT NULL,
                        updated_at TEXT NOT NULL
                    )
                    """);
        }
    }

    /**
     * IF NOT EXISTS makes each index creation a no-op on later starts. The two composite indexes
     * put the filter column first and the timestamp second: product then date for movements,
     * username then time for login attempts.
     */
    private static void createIndexes(Connection c) throws SQLException {
        try (Statement s = c.createStatement()) {
            s.execute("CREATE INDEX IF NOT EXISTS idx_users_role ON users(role_id)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_products_name ON products(name)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_products_barcode ON products(barcode)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_sales_created ON sales(created_at)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_inventory_product ON inventory_movements(product_id, created_at)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_audit_created ON audit_logs(created_at)");
            s.execute("CREATE INDEX IF NOT EXISTS idx_login_attempts_username ON login_attempts(username, attempted_at)");
        }
    }

    /**
     * One timestamp string is taken once and shared, so every row seeded in this run carries the
     * same created_at and updated_at. The order matters. Roles and permissions must exist before
     * seedRolePermissions joins them, and the ADMINISTRADOR role must exist before the admin user
     * is inserted with its id.
     */
    private static void seedInitialData(Connection c) throws SQLException {
        String now = LocalDateTime.now().toString();

        // Keyed on the version text. When AppConfig.DATABASE_VERSION changes, a new row is added
        // and earlier rows stay, since version is UNIQUE and nothing deletes.
        insertIfMissing(c, "database_versions", "version", AppConfig.DATABASE_VERSION,
                "INSERT INTO database_versions(version, applied_at) VALUES (?, ?)", AppConfig.DATABASE_VERSION, now);

        // The check uses id 1, while the SQL writes 1 as a literal. The seven placeholders match
        // the seven values that follow. An existing settings row is never overwritten, so edited
        // names, messages or backup_path survive restarts.
        insertIfMissing(c, "business_settings", "id", 1,
                "INSERT INTO business_settings(id, commercial_name, legal_name, ticket_message, return_policy, backup_path, created_at, updated_at) VALUES (1, ?, ?, ?, ?, ?, ?, ?)",
                "Universal Sale",
                "Universal Sale",
                "Gracias por su compra en Universal Sale.",
                "Cambios y devoluciones con ticket.",
                AppConfig.backupsDirectory().toString(),
                now,
                now);

        // Roles are matched by name. A renamed ADMINISTRADOR role would be inserted again under
        // the original name on the next start.
        insertIfMissing(c, "roles", "name", "ADMINISTRADOR",
                "INSERT INTO roles(name, description, created_at, updated_at) VALUES (?, ?, ?, ?)",
                "ADMINISTRADOR", "Acceso completo al sistema.", now, now);
        insertIfMissing(c, "roles", "name", "EMPLEADO",
                "INSERT INTO roles(name, description, created_at, updated_at) VALUES (?, ?, ?, ?)",
                "EMPLEADO", "Acceso operativo limitado.", now, now);

        // Permissions are seeded before role permissions, because seedRolePermissions selects from
        // the permissions table.
        seedPermissions(c);
        seedRolePermissions(c);

        insertIfMissing(c, "categories", "name", "General",
                "INSERT INTO categories(name, color, icon, created_at, updated_at) VALUES (?, ?, ?, ?, ?)",
                "General", "#2563EB", "box", now, now);

        // The shared timestamp is passed through so units get the same created_at as the other
        // seeded rows.
        seedStandardUnits(c, now);

        insertIfMissing(c, "cash_registers", "name", "Caja principal",
                "INSERT INTO cash_registers(name, created_at, updated_at) VALUES (?, ?, ?)",
                "Caja principal", now, now);

        // If no role row has this exact name, scalarLong throws SQLException and initialization
        // fails without a commit.
        long adminRoleId = scalarLong(c, "SELECT id FROM roles WHERE name = 'ADMINISTRADOR'");
        // Matched on username only, so an existing admin account keeps its password and role. The
        // password is hashed with PasswordHasher before it is bound. must_change_password is
        // written as a literal 1 in the SQL, so the six parameters fill the six placeholders.
        insertIfMissing(c, "users", "username", "admin",
                "INSERT INTO users(username, password_hash, full_name, role_id, must_change_password, created_at, updated_at) VALUES (?, ?, ?, ?, 1, ?, ?)",
                "admin", PasswordHasher.hash("Admin123*"), "Administrador", adminRoleId, now, now);
    }

    /**
     * Each row is {name, abbreviation, unit_group, factor_to_base}. In every group one unit has
     * factor 1.0 (Pieza, Kilogramo, Litro, Metro), and the others state their size relative to it.
     * For example, Docena is 12.0 in CONTEO and Gramo is 0.001 in PESO. Caja and Paquete each sit
     * alone in their own group with factor 1.0. The factors are Doubles boxed as Object, and
     * setObject binds them into the REAL column.
     */
    private static void seedStandardUnits(Connection c, String now) throws SQLException {
        Object[][] units = {
                {"Pieza", "PZA", "CONTEO", 1.0},
                {"Docena", "DOC", "CONTEO", 12.0},
                {"Par", "PAR", "CONTEO", 2.0},
                {"Kilogramo", "KG", "PESO", 1.0},
                {"Gramo", "G", "PESO", 0.001},
                {"Litro", "L", "VOLUMEN", 1.0},
                {"Mililitro", "ML", "VOLUMEN", 0.001},
                {"Metro", "M", "LONGITUD", 1.0},
                {"Centimetro", "CM", "LONGITUD", 0.01},
                {"Caja", "CJA", "CAJA", 1.0},
                {"Paquete", "PAQ", "PAQUETE", 1.0}
        };
        // Units are matched by abbreviation, so a unit the user renamed is not inserted again; one
        // whose abbreviation the user edited keeps its name, and OR IGNORE skips it too.
        for (Object[] u : units) {
            // The abbreviation is the checked key. The parameters follow the column order of the
            // INSERT: name, abbreviation, group, factor, then the timestamp twice.
            insertIfMissing(c, "units", "abbreviation", u[1],
                    "INSERT OR IGNORE INTO units(name, abbreviation, unit_group, factor_to_base, created_at, updated_at) VALUES (?, ?, ?, ?, ?, ?)",
                    u[0], u[1], u[2], u[3], now, now);
        }
    }

    /**
     * Each row is {code, module, description}. Codes follow a "module.action" pattern, and code is
     * the key insertIfMissing matches on.
     */
    private static void seedPermissions(Connection c) throws SQLException {
        String[][] permissions = {
                {"dashboard.view", "Dashboard", "Ver dashboard"},
                {"pos.use", "Punto de venta", "Usar punto de venta"},
                {"products.view", "Productos", "Consultar productos"},
                {"products.manage", "Productos", "Administrar productos"},
                {"categories.manage", "Categorias", "Administrar categorias"},
                {"units.manage", "Unidades", "Administrar unidades de medida"},
                {"inventory.manage", "Inventario", "Administrar inventario"},
                {"purchases.manage", "Entradas", "Administrar entradas"},
                {"customers.manage", "Clientes", "Administrar clientes"},
                {"suppliers.manage", "Proveedores", "Administrar proveedores"},
                {"users.manage", "Usuarios", "Administrar usuarios"},
                {"employees.manage", "Empleados", "Administrar empleados"},
                {"sales.view", "Ventas", "Consultar ventas"},
                {"sales.cancel", "Cancelaciones", "Cancelar ventas"},
                {"returns.manage", "Devoluciones", "Registrar devoluciones"},
                {"cash.manage", "Caja", "Administrar caja"},
                {"cash.own", "Caja", "Administrar caja propia"},
                {"reports.view", "Reportes", "Ver reportes"},
                {"settings.manage", "Configuracion", "Administrar configuracion"},
                {"backups.manage", "Respaldos", "Administrar respaldos"},
                {"audit.view", "Auditoria", "Ver auditoria"},
                {"tickets.reprint", "Tickets", "Reimprimir tickets"}
        };

        // Because rows are keyed on code, a code added to this array is inserted on the next
        // start. An existing code keeps its stored module and description even if the array text
        // changes.
        for (String[] p : permissions) {
            insertIfMissing(c, "permissions", "code", p[0],
                    "INSERT INTO permissions(code, module, description) VALUES (?, ?, ?)",
                    p[0], p[1], p[2]);
        }
    }

    // Administrators get every permission; employees only the operational subset.
    private static void seedRolePermissions(Connection c) throws SQLException {
        // Both roles are guaranteed by seedInitialData before this call. If either is missing,
        // scalarLong throws and the whole transaction is abandoned.
        long adminRole = scalarLong(c, "SELECT id FROM roles WHERE name = 'ADMINISTRADOR'");
        long employeeRole = scalarLong(c, "SELECT id FROM roles WHERE name = 'EMPLEADO'");

        try (Statement s = c.createStatement()) {
            // Grants the admin role every row currently in permissions, including codes seeded
            // moments earlier. Since this runs on each start, any permission added later is
            // granted to administrators automatically. The role id is a long formatted with %d, so
            // only digits reach the SQL text.
            s.executeUpdate("""
                    INSERT OR IGNORE INTO role_permissions(role_id, permission_id)
                    SELECT %d, id FROM permissions
                    """.formatted(adminRole));

            // Grants the six listed codes to the employee role. Nothing here deletes rows, so
            // removing a code from this list does not revoke a grant that already exists, and
            // adding one grants it on the next start.
            s.executeUpdate("""
                    INSERT OR IGNORE INTO role_permissions(role_id, permission_id)
                    SELECT %d, id FROM permissions WHERE code IN
                    ('pos.use','products.view','customers.manage','cash.own','sales.view','tickets.reprint')
                    """.formatted(employeeRole));
        }
    }

    /**
     * Check-then-insert: the row is inserted only when no row has column = value. The check runs
     * in the caller's transaction, so it also sees rows inserted earlier in the same run. The
     * checked value is separate from params, so the key can differ from what is inserted, as with
     * business_settings. A null value never matches under SQL =, so the insert would always run.
     * The sql must hold exactly params.length placeholders.
     */
    private static void insertIfMissing(Connection c, String table, String column, Object value, String sql, Object... params) throws SQLException {
        try (PreparedStatement check = c.prepareStatement("SELECT 1 FROM " + table + " WHERE " + column + " = ? LIMIT 1")) {
            check.setObject(1, value);
            try (ResultSet rs = check.executeQuery()) {
                if (rs.next()) {
                    return;
                }
            }
        }
        try (PreparedStatement insert = c.prepareStatement(sql)) {
            // JDBC parameter indexes start at 1, so params[0] binds to placeholder 1.
            for (int i = 0; i < params.length; i++) {
                insert.setObject(i + 1, params[i]);
            }
            insert.executeUpdate();
        }
    }

    /**
     * Returns the first column of the first row and ignores any further rows. A NULL in that
     * column comes back as 0, because that is what ResultSet.getLong returns for SQL NULL.
     */
    private static long scalarLong(Connection c, String sql) throws SQLException {
        try (Statement s = c.createStatement();
             ResultSet rs = s.executeQuery(sql)) {
            if (rs.next()) {
                return rs.getLong(1);
            }
        }
        // Reached only when the query returned no rows. The message includes the SQL text so the
        // failing lookup can be identified.
        throw new SQLException("No existe el dato requerido: " + sql);
    }
}
