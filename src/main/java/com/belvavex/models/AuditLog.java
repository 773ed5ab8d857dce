/*
 * One audit entry: time, action, module, description and result.
 */
package com.belvavex.models;

import java.time.LocalDateTime;

public record AuditLog(LocalDateTime createdAt, String action, String module, String description, String result) {
}
