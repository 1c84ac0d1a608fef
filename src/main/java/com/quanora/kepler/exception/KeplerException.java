package com.quanora.kepler.exception;

/**
 * The SDK's error; unchecked, so the methods that throw it need not declare it.
 */
public class KeplerException extends RuntimeException {

    public KeplerException(String message) {
        super(message);
    }

    public KeplerException(String message, Throwable cause) {
        super(message, cause);
    }
}
