/*
 * AppException subtype for a denied permission that carries only a message.
 */
package com.belvavex.exceptions;

public class PermissionException extends AppException {
    public PermissionException(String message) {
        super(message);
    }
}
