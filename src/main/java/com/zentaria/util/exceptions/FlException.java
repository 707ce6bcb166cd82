package com.zentaria.util.exceptions;

/**
 * Unchecked exception whose message is a message key.
 */
public class FlException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public FlException(final String key) {
        super(key);
    }

    public FlException(final String key, final Throwable cause) {
        super(key, cause);
    }
}
