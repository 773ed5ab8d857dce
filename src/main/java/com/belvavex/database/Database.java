package com.belvavex.database;

import com.belvavex.config.AppConfig;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens SQLite connections. Each call gives a new connection that the caller closes; closing
 * without commit rolls back, which the transactional callers rely on.
 */
public final class Database {
    private Database() {
    }

    public static Connection getConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(AppConfig.jdbcUrl());
        try (Statement statement = connection.createStatement()) {
            // SQLite turns foreign key checks off for each new connection, so every connection has
            // to switch them on again.
            statement.execute("PRAGMA foreign_keys = ON");
            // Waits up to 5000 ms for a lock held by another connection before the statement fails
            // as busy.
            statement.execute("PRAGMA busy_timeout = 5000");
        }
        return connection;
    }
}
