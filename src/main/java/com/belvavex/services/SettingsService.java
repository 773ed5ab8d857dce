/*
 * Reads and saves business settings behind the "settings.manage" permission, rejecting a blank
 * commercial name and writing an audit entry after each save.
 */
package com.belvavex.services;

import com.belvavex.exceptions.ValidationException;
import com.belvavex.models.BusinessSettings;
import com.belvavex.repositories.SettingsRepository;

import java.util.List;

public class SettingsService {
    private final SettingsRepository repository = new SettingsRepository();
    private final PermissionService permissions = new PermissionService();
    private final AuditService audit = new AuditService();

    public BusinessSettings get() { permissions.require("settings.manage"); return repository.get(); }
    public void save(BusinessSettings settings) {
        permissions.require("settings.manage");
        // A name made only of whitespace is rejected as blank.
        if (settings.commercialName() == null || settings.commercialName().trim().isEmpty()) throw new ValidationException(List.of("El nombre comercial es obligatorio."));
        repository.save(settings);
        // The audit entry uses the fixed record id "1" for the settings record.
        audit.log("UPDATE", "Configuracion", "business_settings", "1", "Configuracion del negocio actualizada.", "OK");
    }
}
