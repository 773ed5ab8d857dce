/*
 * Reads and writes cash-register sessions and their cash movements, converting between BigDecimal
 * money and the long values stored in the columns through MoneyUtils. open creates a session with
 * status ABIERTA on register 1. addCashMovement records a movement and shifts the session's
 * expected_amount. close stores the counted amounts and their difference from the expected ones
 * and sets status CERRADA. summary totals movements per type and adds a payment-method breakdown
 * from completed sales. Every public method except addCashMovement opens its own connection and
 * rethrows SQLException as DatabaseException.
 */
package com.belvavex.repositories;

import com.belvavex.database.Database;
import com.belvavex.exceptions.DatabaseException;
import com.belvavex.models.CashMovement;
import com.belvavex.models.CashSession;
import com.belvavex.models.CashSummary;
import com.belvavex.utils.MoneyUtils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

public class CashRepository
{
    /**
     * Finds the user's ABIERTA session; if several are open for the same user, ordering by
     * opened_at descending with LIMIT 1 picks the latest opened, and an empty Optional means none
     * is open.
     */
    public Optional<CashSession> openSessionForUser(long userId)
    {
        String sql = """
            SELECT cs.id, cs.folio, cr.name cash_register_name, cs.user_id, cs.opened_at, cs.closed_at,
                   cs.initial_amount, cs.expected_amount, cs.counted_amount, cs.difference_amount,
                   cs.initial_usd_amount, cs.expected_usd_amount, cs.counted_usd_amount, cs.difference_usd_amount,
                   cs.exchange_rate, cs.authorized_by, cs.status
            FROM cash_sessions cs
            JOIN cash_registers cr ON cr.id = cs.cash_register_id
            WHERE cs.user_id = ? AND cs.status = 'ABIERTA'
            ORDER BY cs.opened_at DESC LIMIT 1
            """;

        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setLong(1, userId);
            try (ResultSet rs = ps.executeQuery())
            {
                return rs.next() ? Optional.of(map(rs)) : Optional.empty();
            }
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudo consultar la caja abierta.", e);
        }
    }

    /**
     * Inserts an ABIERTA session and returns it as read back through openSessionForUser, not
     * through the generated key. Expected amounts start equal to the initial ones, so each
     * currency's expectation begins at the opening float and afterwards changes only through
     * addCashMovement. The exchange rate goes through the same toCents conversion, so map reads it
     * back with fromCents.
     */
    public CashSession open(long userId, BigDecimal initialAmount, BigDecimal initialUsdAmount, BigDecimal exchangeRate, String folio)
    {
        // One timestamp feeds opened_at, created_at and updated_at, so the three are identical.
        String now = LocalDateTime.now().toString();
        String sql = """
            INSERT INTO cash_sessions(folio, cash_register_id, user_id, opened_at, initial_amount, expected_amount,
                                      initial_usd_amount, expected_usd_amount, exchange_rate, status, created_at, updated_at)
            VALUES (?, 1, ?, ?, ?, ?, ?, ?, ?, 'ABIERTA', ?, ?)
            """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS))
        {
            long cents = MoneyUtils.toCents(initialAmount);
            long usdCents = MoneyUtils.toCents(initialUsdAmount);
            long rateCents = MoneyUtils.toCents(exchangeRate);
            ps.setString(1, folio);
            ps.setLong(2, userId);
            ps.setString(3, now);
            ps.setLong(4, cents);
            // Parameters 5 and 7 are expected_amount and expected_usd_amount, both seeded with the
            // opening values.
            ps.setLong(5, cents);
            ps.setLong(6, usdCents);
            ps.setLong(7, usdCents);
            ps.setLong(8, rateCents);
            ps.setString(9, now);
            ps.setString(10, now);
            ps.executeUpdate();
            // orElseThrow raises NoSuchElementException, not DatabaseException, if the reload
            // finds no open session for this user.
            return openSessionForUser(userId).orElseThrow();
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudo abrir la caja.", e);
        }
    }

    /**
     * Returns at most 300 movements of a session, newest first, with amounts keeping their stored
     * sign, unlike summary, which reports outgoing totals as absolute values.
     */
    public List<CashMovement> movements(long cashSessionId)
    {
        String sql = """
            SELECT created_at, type, amount, reference, reason
            FROM cash_movements
            WHERE cash_session_id = ?
            ORDER BY created_at DESC
            LIMIT 300
            """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setLong(1, cashSessionId);
            try (ResultSet rs = ps.executeQuery())
            {
                List<CashMovement> rows = new ArrayList<>();
                while (rs.next())
                {
                    // created_at must be text that LocalDateTime.parse accepts; a null here
                    // throws, because this path does not go through parseDateTime.
                    rows.add(new CashMovement(LocalDateTime.parse(rs.getString("created_at")), rs.getString("type"),
                        MoneyUtils.fromCents(rs.getLong("amount")), rs.getString("reference"), rs.getString("reason")));
                }
                return rows;
            }
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudieron consultar movimientos de caja.", e);
        }
    }

    /**
     * Totals each movement type of one session in a single grouped query. The LEFT JOIN keeps a
     * session that has no movements, and coalesce turns its null sums into 0; each CASE adds only
     * rows of its own type. For example, stored movements of 500 VENTA_EFECTIVO and -200 RETIRO
     * give sales 500 and, after abs, withdrawals 200. Movement types outside the six listed are
     * left out of these totals, although addCashMovement still adds them into expected_amount.
     */
    public CashSummary summary(long cashSessionId)
    {
        String sql = """
            SELECT
                cs.initial_amount,
                coalesce(sum(CASE WHEN cm.type = 'VENTA_EFECTIVO' THEN cm.amount ELSE 0 END), 0) sales,
                coalesce(sum(CASE WHEN cm.type = 'COMPRA_EFECTIVO' THEN cm.amount ELSE 0 END), 0) purchases,
                coalesce(sum(CASE WHEN cm.type = 'DEVOLUCION' THEN cm.amount ELSE 0 END), 0) returns_amount,
                coalesce(sum(CASE WHEN cm.type = 'CANCELACION' THEN cm.amount ELSE 0 END), 0) cancellations,
                coalesce(sum(CASE WHEN cm.type = 'INGRESO' THEN cm.amount ELSE 0 END), 0) incomes,
                coalesce(sum(CASE WHEN cm.type = 'RETIRO' THEN cm.amount ELSE 0 END), 0) withdrawals,
                cs.expected_amount
            FROM cash_sessions cs
            LEFT JOIN cash_movements cm ON cm.cash_session_id = cs.id
            WHERE cs.id = ?
            GROUP BY cs.id
            """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setLong(1, cashSessionId);
            try (ResultSet rs = ps.executeQuery())
            {
                // No row means no session has that id; an all-zero summary with an empty breakdown
                // is returned instead of an error.
                if (!rs.next())
                {
                    return new CashSummary(BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO, Map.of());
                }
                // Outgoing movements are stored as negative cents; the summary reports them as positive totals
                return new CashSummary(
                    MoneyUtils.fromCents(rs.getLong("initial_amount")),
                    MoneyUtils.fromCents(rs.getLong("sales")),
                    MoneyUtils.fromCents(rs.getLong("purchases")).abs(),
                    MoneyUtils.fromCents(rs.getLong("returns_amount")).abs(),
                    MoneyUtils.fromCents(rs.getLong("cancellations")).abs(),
                    MoneyUtils.fromCents(rs.getLong("incomes")),
                    MoneyUtils.fromCents(rs.getLong("withdrawals")).abs(),
                    MoneyUtils.fromCents(rs.getLong("expected_amount")),
                    salesByPaymentMethod(cashSessionId)
                );
            }
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudo calcular el resumen de caja.", e);
        }
    }

    /**
     * Sums sale_payments per method over the session's sales whose status is COMPLETADA, so sales
     * in any other status are excluded. The LinkedHashMap keeps the alphabetical order from ORDER
     * BY, and a session without completed sales gives an empty map. It opens its own connection,
     * also when summary calls it while its own connection is still open.
     */
    public Map<String, BigDecimal> salesByPaymentMethod(long cashSessionId)
    {
        String sql = """
            SELECT sp.method, sum(sp.amount) total
            FROM sale_payments sp
            JOIN sales s ON s.id = sp.sale_id
            WHERE s.cash_session_id = ? AND s.status = 'COMPLETADA'
            GROUP BY sp.method
            ORDER BY sp.method
            """;
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setLong(1, cashSessionId);
            try (ResultSet rs = ps.executeQuery())
            {
                Map<String, BigDecimal> breakdown = new LinkedHashMap<>();
                while (rs.next())
                {
                    breakdown.put(rs.getString("method"), MoneyUtils.fromCents(rs.getLong("total")));
                }
                return breakdown;
            }
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudo calcular el desglose de ventas por forma de pago.", e);
        }
    }

    /**
     * Closes an ABIERTA session, and the database computes each difference as counted minus
     * expected. For example, counted 1000 against expected 1200 stores -200. Because of the status
     * condition in WHERE, a call for a closed or unknown id changes no row and raises no error.
     */
    public void close(long sessionId, BigDecimal countedAmount, BigDecimal countedUsdAmount, Long authorizedBy)
    {
        String sql = """
            UPDATE cash_sessions
            SET closed_at = ?,
                counted_amount = ?,
                difference_amount = ? - expected_amount,
                counted_usd_amount = ?,
                difference_usd_amount = ? - expected_usd_amount,
                authorized_by = ?,
                status = 'CERRADA',
                updated_at = ?
            WHERE id = ? AND status = 'ABIERTA'
            """;
        long counted = MoneyUtils.toCents(countedAmount);
        long countedUsd = MoneyUtils.toCents(countedUsdAmount);
        try (Connection c = Database.getConnection(); PreparedStatement ps = c.prepareStatement(sql))
        {
            ps.setString(1, LocalDateTime.now().toString());
            ps.setLong(2, counted);
            // Parameters 3 and 5 feed the "? - expected_amount" expressions, which is why each
            // counted value is bound twice.
            ps.setLong(3, counted);
            ps.setLong(4, countedUsd);
            ps.setLong(5, countedUsd);
            // A missing authorizer is stored as SQL NULL, which map reads back as null.
            if (authorizedBy == null)
                ps.setNull(6, java.sql.Types.INTEGER);
            else
                ps.setLong(6, authorizedBy);
            // A second now() call, so updated_at can differ slightly from closed_at.
            ps.setString(7, LocalDateTime.now().toString());
            ps.setLong(8, sessionId);
            ps.executeUpdate();
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudo cerrar la caja.", e);
        }
    }

    /**
     * Lists the 100 most recently opened sessions of all users and statuses, selecting the same
     * columns that map expects.
     */
    public List<CashSession> recentSessions()
    {
        String sql = """
            SELECT cs.id, cs.folio, cr.name cash_register_name, cs.user_id, cs.opened_at, cs.closed_at,
                   cs.initial_amount, cs.expected_amount, cs.counted_amount, cs.difference_amount,
                   cs.initial_usd_amount, cs.expected_usd_amount, cs.counted_usd_amount, cs.difference_usd_amount,
                   cs.exchange_rate, cs.authorized_by, cs.status
            FROM cash_sessions cs
            JOIN cash_registers cr ON cr.id = cs.cash_register_id
            ORDER BY cs.opened_at DESC
            LIMIT 100
            """;
        try (Connection c = Database.getConnection(); Statement statement = c.createStatement(); ResultSet rs = statement.executeQuery(sql))
        {
            List<CashSession> sessions = new ArrayList<>();
            while (rs.next())
                sessions.add(map(rs));
            return sessions;
        }
        catch (SQLException e)
        {
            throw new DatabaseException("No se pudieron consultar cortes de caja.", e);
        }
    }

    /**
     * Writes a movement and adds its signed amount to the session's expected_amount on the
     * caller's connection, so both statements belong to the caller's transaction and SQLException
     * goes back to the caller. amount is already a converted long: positive for cash in, negative
     * for cash out. For example, expected 1000 plus a -300 movement leaves 700.
     */
    public void addCashMovement(Connection c, long cashSessionId, String type, long amount, String reference, String reason, long userId) throws SQLException
    {
        try (PreparedStatement ps = c.prepareStatement("""
            INSERT INTO cash_movements(cash_session_id, type, amount, reference, reason, user_id, created_at)
            VALUES (?, ?, ?, ?, ?, ?, ?)
            """))
        {
            ps.setLong(1, cashSessionId);
            ps.setString(2, type);
            ps.setLong(3, amount);
            ps.setString(4, reference);
            ps.setString(5, reason);
            ps.setLong(6, userId);
            ps.setString(7, LocalDateTime.now().toString());
            ps.executeUpdate();
        }

        // This update must accompany the insert; without it, expected_amount, and therefore the
        // difference computed in close, would ignore the movement.
        try (PreparedStatement ps = c.prepareStatement("UPDATE cash_sessions SET expected_amount = expected_amount + ?, updated_at = ? WHERE id = ?"))
        {
            ps.setLong(1, amount);
            ps.setString(2, LocalDateTime.now().toString());
            ps.setLong(3, cashSessionId);
            ps.executeUpdate();
        }
    }

    /**
     * closed_at is null or blank while a session is open, so those cases map to null instead of
     * failing to parse.
     */
    private LocalDateTime parseDateTime(String value)
    {
        return value == null || value.isBlank() ? null : LocalDateTime.parse(value);
    }

    /**
     * getObject detects SQL NULL, which getLong alone would turn into 0; counted and difference
     * columns stay null until close runs.
     */
    private BigDecimal nullableMoney(ResultSet rs, String column) throws SQLException
    {
        Object value = rs.getObject(column);
        return value == null ? null : MoneyUtils.fromCents(rs.getLong(column));
    }

    /**
     * Builds a CashSession from a row holding the column set selected by openSessionForUser and
     * recentSessions; opened_at must parse, while closed_at and the counted and difference values
     * may be absent.
     */
    private CashSession map(ResultSet rs) throws SQLException
    {
        // Same NULL check as nullableMoney, so a close without an authorizer gives null rather
        // than 0.
        Object authorizedByValue = rs.getObject("authorized_by");
        Long authorizedBy = authorizedByValue == null ? null : rs.getLong("authorized_by");
        return new CashSession(
            rs.getLong("id"),
            rs.getString("folio"),
            rs.getString("cash_register_name"),
            rs.getLong("user_id"),
            LocalDateTime.parse(rs.getString("opened_at")),
            parseDateTime(rs.getString("closed_at")),
            MoneyUtils.fromCents(rs.getLong("initial_amount")),
            MoneyUtils.fromCents(rs.getLong("expected_amount")),
            nullableMoney(rs, "counted_amount"),
            nullableMoney(rs, "difference_amount"),
            MoneyUtils.fromCents(rs.getLong("initial_usd_amount")),
            MoneyUtils.fromCents(rs.getLong("expected_usd_amount")),
            nullableMoney(rs, "counted_usd_amount"),
            nullableMoney(rs, "difference_usd_amount"),
            MoneyUtils.fromCents(rs.getLong("exchange_rate")),
            authorizedBy,
            rs.getString("status")
        );
    }
}
