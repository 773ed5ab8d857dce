/*
 * AppException subtype for database failures that keeps the underlying cause.
 */
package com.belvavex.exceptions;

public class DatabaseException extends AppException {
    public DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
