package com.belvavex.exceptions;

/**
 * Base of the application's errors; its message is shown to the user as it is.
 */
public class AppException extends RuntimeException {
    public AppException(String message) {
        super(message);
    }

    /**
     * The cause keeps the underlying error, while only the message reaches the user.
     */
    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
