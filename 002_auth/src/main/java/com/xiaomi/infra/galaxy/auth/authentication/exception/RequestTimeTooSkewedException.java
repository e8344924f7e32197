/*
 * Thrown by SignatureAuthenticator when a header-signed request carries both credentials but fails
 * the date-header check; the constructors only forward message and cause.
 */
package com.xiaomi.infra.galaxy.auth.authentication.exception;

import com.xiaomi.infra.galaxy.auth.GalaxyAuthenticatorException;

public class RequestTimeTooSkewedException extends GalaxyAuthenticatorException {
    public RequestTimeTooSkewedException() {
    }

    public RequestTimeTooSkewedException(String s) {
        super(s);
    }

    public RequestTimeTooSkewedException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public RequestTimeTooSkewedException(Throwable throwable) {
        super(throwable);
    }
}
