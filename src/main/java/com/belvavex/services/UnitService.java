/*
 * Manages measurement units behind permission checks and converts quantities between units that
 * share a conversion group. Reads and writes go through UnitRepository, saves and status changes
 * are logged with AuditService, and conversion scales each quantity by the units' factorToBase
 * values.
 */
package com.belvavex.services;

import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.Unit;
import com.belvavex.repositories.UnitRepository;
import com.belvavex.utils.MoneyUtils;
import com.belvavex.validators.UnitValidator;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.List;

public class UnitService {
    private final UnitRepository repository = new UnitRepository();
    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();

    public List<Unit> active() {
        // Needs only products.view, not units.manage, so callers who can view products can list
        // units.
        permissions.require("products.view");
        return repository.active();
    }

    public List<Unit> search(String query) {
        permissions.require("units.manage");
        return repository.search(query);
    }

    /**
     * Validation runs before anything is stored. The audit action comes from the incoming id,
     * where 0 means CREATE and anything else means UPDATE, while the logged id is the one the
     * repository returns.
     */
    public void save(Unit unit) {
        permissions.require("units.manage");
        UnitValidator.validate(unit.name(), unit.abbreviation(), unit.conversionGroup(), unit.factorToBase());
        long id = repository.save(unit);
        audit.log(unit.id() == 0 ? "CREATE" : "UPDATE", "Unidades", "units", String.valueOf(id), "Unidad guardada: " + unit.name(), "OK");
    }

    public void setActive(Unit unit, boolean active) {
        permissions.require("units.manage");
        repository.setActive(unit.id(), active);
        audit.log(active ? "REACTIVATE" : "DEACTIVATE", "Unidades", "units", String.valueOf(unit.id()), "Cambio de estado de unidad.", "OK");
    }

    public List<Unit> compatibleUnits(Unit unit) {
        permissions.require("products.view");
        // Keeps active units whose group equals the given unit's, which includes the unit itself
        // when it is active.
        return repository.active().stream().filter(u -> u.conversionGroup().equals(unit.conversionGroup())).toList();
    }

    /**
     * No permission is required. The same unit id returns the quantity unchanged and unrounded,
     * and units from different groups throw ValidationException.
     */
    public BigDecimal convert(BigDecimal quantity, Unit from, Unit to) {
        if (from.id() == to.id()) {
            return quantity;
        }
        if (!from.conversionGroup().equals(to.conversionGroup())) {
            throw new ValidationException(List.of("No se puede convertir entre " + from.name() + " y " + to.name() + "."));
        }
        // The quantity is multiplied by the source factor and divided by the target factor.
        // DECIMAL64 limits the result to 16 significant digits, so a non-terminating division does
        // not throw. For example, 2.5 with factor 1000 converted to factor 1 gives 2500.
        BigDecimal converted = quantity.multiply(from.factorToBase()).divide(to.factorToBase(), MathContext.DECIMAL64);
        // Before returning, the result is passed through MoneyUtils.quantityToMillis and then
        // quantityFromMillis.
        return MoneyUtils.quantityFromMillis(MoneyUtils.quantityToMillis(converted));
    }

}
