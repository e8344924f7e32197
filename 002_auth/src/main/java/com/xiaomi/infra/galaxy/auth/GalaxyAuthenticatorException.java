/*
 * Checked exception for authentication failures; its constructors pass message and cause straight
 * to Exception, and the specific rejection exceptions extend it.
 */
package com.xiaomi.infra.galaxy.auth;

public class GalaxyAuthenticatorException extends Exception {

    public GalaxyAuthenticatorException() {
    }

    public GalaxyAuthenticatorException(String s) {
        super(s);
    }

    public GalaxyAuthenticatorException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public GalaxyAuthenticatorException(Throwable throwable) {
        super(throwable);
    }
}
