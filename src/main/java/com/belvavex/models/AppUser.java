/*
 * Lightweight user row with a role name and active and locked flags.
 */
package com.belvavex.models;

public record AppUser(long id, String username, String fullName, String roleName, boolean active, boolean locked) {
}
