/*
 * User with a role, lockout state, a password-change flag and a set of permission codes.
 */
package com.belvavex.models;

import java.time.LocalDateTime;
import java.util.Set;

public record User(long id,
                   String username,
                   String passwordHash,
                   String fullName,
                   String email,
                   String phone,
                   String jobTitle,
                   Role role,
                   boolean active,
                   LocalDateTime lockedUntil,
                   int failedAttempts,
                   boolean mustChangePassword,
                   LocalDateTime lastAccessAt,
                   Set<String> permissions) {

    /**
     * The user is locked only while lockedUntil is strictly after now; a null lockedUntil means
     * not locked.
     */
    public boolean isLocked(LocalDateTime now) {
        return lockedUntil != null && lockedUntil.isAfter(now);
    }

    /**
     * Plain set lookup; this throws if permissions is null.
     */
    public boolean hasPermission(String code) {
        return permissions.contains(code);
    }
}
