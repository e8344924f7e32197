/*
 * Thrown by SignatureAuthenticator when a presigned URI fails its expiry check; as a
 * GalaxyAuthenticatorException subclass it can be caught alone or with the other failures.
 */
package com.xiaomi.infra.galaxy.auth.authentication.exception;

import com.xiaomi.infra.galaxy.auth.GalaxyAuthenticatorException;

/**
 * The request is expired.
 */
public class RequestExpiredException extends GalaxyAuthenticatorException {
    public RequestExpiredException() {
    }

    public RequestExpiredException(String s) {
        super(s);
    }

    public RequestExpiredException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public RequestExpiredException(Throwable throwable) {
        super(throwable);
    }
}
