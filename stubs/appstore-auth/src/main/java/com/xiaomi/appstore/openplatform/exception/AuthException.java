package com.xiaomi.appstore.openplatform.exception;

/**
 * Stand-in for the app store's auth exception: the key service knows no such app, or cannot read its data.
 */
public class AuthException extends Exception {
    public AuthException(String message) {
        super(message);
    }

    public AuthException(String message, Throwable cause) {
        super(message, cause);
    }
}
