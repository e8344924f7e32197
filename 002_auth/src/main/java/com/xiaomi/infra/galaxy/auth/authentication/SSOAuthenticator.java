/*
 * Authenticator for the SSO mechanism that rejects every request with an unchecked
 * UnsupportedOperationException, so choosing SSO in Authenticator.authenticate ends the call with
 * that exception instead of a session.
 */
package com.xiaomi.infra.galaxy.auth.authentication;

import com.google.common.collect.LinkedListMultimap;
import com.xiaomi.infra.galaxy.auth.Authenticator;
import com.xiaomi.infra.galaxy.auth.GalaxyAuthenticatorException;

import java.net.URI;

public class SSOAuthenticator extends Authenticator {
    @Override
    protected SessionInfo doAuthentication(String httpMethod, URI uri,
                                           LinkedListMultimap<String, String> headers)
            throws GalaxyAuthenticatorException {
        throw new UnsupportedOperationException();
    }
}
