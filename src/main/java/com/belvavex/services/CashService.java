/*
 * Opens, inspects and closes the logged-in user's own cash session, with amounts in pesos and
 * dollars. Every operation finds the user's open session through currentOpenSession, which also
 * checks the cash.own permission, then validates the amounts and passes them to CashRepository.
 */
package com.belvavex.services;

import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.CashMovement;
import com.belvavex.models.CashSession;
import com.belvavex.models.CashSummary;
import com.belvavex.repositories.CashRepository;
import com.belvavex.session.SessionManager;

import java.math.BigDecimal;
import java.util.List;
import java.util.Optional;

public class CashService {
    private final CashRepository repository = new CashRepository();
    private final PermissionService permissions = new PermissionService();
    private final FolioService folios = new FolioService();

    public Optional<CashSession> currentOpenSession() {
        permissions.require("cash.own");
        // Looks up sessions only for the user held by SessionManager, after the permission check.
        return repository.openSessionForUser(SessionManager.requireUser().id());
    }

    public CashSession open(BigDecimal initialAmount) {
        // Opens with pesos only, so dollars are zero and the exchange rate is 1.
        return open(initialAmount, BigDecimal.ZERO, BigDecimal.ONE);
    }

    public CashSession open(BigDecimal initialAmount, BigDecimal initialUsdAmount) {
        return open(initialAmount, initialUsdAmount, BigDecimal.ONE);
    }

    /**
     * Abre caja con multimoneda: fondo inicial en pesos, dolares y tipo de cambio del dia.
     */
    public CashSession open(BigDecimal initialAmount, BigDecimal initialUsdAmount, BigDecimal exchangeRate) {
        permissions.require("cash.own");
        // Both funds accept zero, but the exchange rate must be strictly positive, so a rate of 0
        // is rejected.
        if (initialAmount == null || initialAmount.signum() < 0) {
            throw new ValidationException(List.of("El fondo inicial en pesos debe ser cero o mayor."));
        }
        if (initialUsdAmount == null || initialUsdAmount.signum() < 0) {
            throw new ValidationException(List.of("El fondo inicial en dolares debe ser cero o mayor."));
        }
        if (exchangeRate == null || exchangeRate.signum() <= 0) {
            throw new ValidationException(List.of("El tipo de cambio del dia debe ser mayor a cero."));
        }
        // Each user may have one open session, and this lookup runs the permission check a second
        // time.
        if (currentOpenSession().isPresent()) {
            throw new ValidationException(List.of("Ya tienes una caja abierta."));
        }
        // The folio comes from FolioService.previewNext with prefix "COR" for cash_sessions and is
        // passed on with the amounts.
        return repository.open(SessionManager.requireUser().id(), initialAmount, initialUsdAmount,
            exchangeRate, folios.previewNext("COR", "cash_sessions"));
    }

    public List<CashMovement> movements() {
        CashSession session = currentOpenSession().orElseThrow(() -> new ValidationException(List.of("No hay caja abierta.")));
        return repository.movements(session.id());
    }

    public CashSummary summary() {
        CashSession session = currentOpenSession().orElseThrow(() -> new ValidationException(List.of("No hay caja abierta.")));
        return repository.summary(session.id());
    }

    public void close(BigDecimal countedAmount) {
        // Closes with pesos only: no dollars counted and no supervisor.
        close(countedAmount, BigDecimal.ZERO);
    }

    public void close(BigDecimal countedAmount, BigDecimal countedUsdAmount) {
        close(countedAmount, countedUsdAmount, null);
    }

    /**
     * Cierre de caja con arqueo en multimoneda y autorizacion de supervisor (opcional).
     */
    public void close(BigDecimal countedAmount, BigDecimal countedUsdAmount, Long authorizedBy) {
        permissions.require("cash.own");
        // The session lookup runs before the amount checks, so with no open session that error is
        // raised ahead of any amount error.
        CashSession session = currentOpenSession().orElseThrow(() -> new ValidationException(List.of("No hay caja abierta para cerrar.")));
        if (countedAmount == null || countedAmount.signum() < 0) {
            throw new ValidationException(List.of("El efectivo contado en pesos debe ser cero o mayor."));
        }
        if (countedUsdAmount == null || countedUsdAmount.signum() < 0) {
            throw new ValidationException(List.of("El efectivo contado en dolares debe ser cero o mayor."));
        }
        // authorizedBy may be null, which means no supervisor authorized the close.
        repository.close(session.id(), countedAmount, countedUsdAmount, authorizedBy);
    }

    public BigDecimal difference(BigDecimal countedAmount) {
        CashSession session = currentOpenSession().orElseThrow(() -> new ValidationException(List.of("No hay caja abierta.")));
        if (countedAmount == null) {
            throw new ValidationException(List.of("Captura el efectivo contado."));
        }
        // Returns counted minus expected pesos, so counting 1500 against an expected 1450 gives 50
        // and a shortfall gives a negative value; dollars are not compared.
        return countedAmount.subtract(session.expectedAmount());
    }

    public List<CashSession> recentSessions() {
        // Requires cash.manage rather than cash.own.
        permissions.require("cash.manage");
        return repository.recentSessions();
    }
}
