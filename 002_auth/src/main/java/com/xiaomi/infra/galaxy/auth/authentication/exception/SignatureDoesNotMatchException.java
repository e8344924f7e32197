/*
 * Thrown by SignatureAuthenticator when HMAC-SHA1 verification rejects the signature; like its
 * siblings, it holds nothing beyond the message and cause kept by GalaxyAuthenticatorException.
 */
package com.xiaomi.infra.galaxy.auth.authentication.exception;

import com.xiaomi.infra.galaxy.auth.GalaxyAuthenticatorException;

public class SignatureDoesNotMatchException extends GalaxyAuthenticatorException {
    public SignatureDoesNotMatchException() {
    }

    public SignatureDoesNotMatchException(String s) {
        super(s);
    }

    public SignatureDoesNotMatchException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public SignatureDoesNotMatchException(Throwable throwable) {
        super(throwable);
    }
}
