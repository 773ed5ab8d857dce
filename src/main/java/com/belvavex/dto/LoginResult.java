/*
 * Carries the authenticated user and whether a password change is required.
 */
package com.belvavex.dto;

import com.belvavex.models.User;

public record LoginResult(User user, boolean mustChangePassword) {
}
