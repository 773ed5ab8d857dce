package com.belvavex.exceptions;

import java.util.List;

/**
 * Carries every validation error at once; the message is the errors joined by line breaks.
 */
public class ValidationException extends AppException {
    /**
     * An empty list gives an empty message, so callers throw only when errors exist.
     */
    public ValidationException(List<String> errors) {
        super(String.join(System.lineSeparator(), errors));
    }
}
