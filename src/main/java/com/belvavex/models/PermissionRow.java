/*
 * Permission definition: its code, owning module and description.
 */
package com.belvavex.models;

public record PermissionRow(String code, String module, String description) {
}
