/*
 * Picks one of three authentication mechanisms for an HTTP request and hands the request to it.
 * The choice comes from the first token of the "authorization" header, or from the
 * "Authentication" URI parameter when that header is missing. The static authenticate method
 * matches that token case-insensitively against each Mechanism name. When no token is found or
 * none matches, it falls back to GALAXY_V2. Each enum constant builds its authenticator once, when
 * the enum is initialized, so every call shares those instances.
 */
package com.xiaomi.infra.galaxy.auth;

import com.google.common.collect.LinkedListMultimap;
import com.xiaomi.infra.galaxy.auth.authentication.HttpUtils;
import com.xiaomi.infra.galaxy.auth.authentication.OAuthAuthenticator;
import com.xiaomi.infra.galaxy.auth.authentication.SSOAuthenticator;
import com.xiaomi.infra.galaxy.auth.authentication.SessionInfo;
import com.xiaomi.infra.galaxy.auth.authentication.SignatureAuthenticator;

import java.net.URI;

public abstract class Authenticator {

    public enum Mechanism {
        GALAXY_V2("Galaxy-V2", new SignatureAuthenticator()),
        SSO("SSO", new SSOAuthenticator()),
        OAUTH("OAuth", new OAuthAuthenticator());

        private final String name;
        private final Authenticator authenticator;

        Mechanism(String name, Authenticator authenticator) {
            this.name = name;
            this.authenticator = authenticator;
        }

        public String getName() {
            return name;
        }

        public Authenticator getAuthenticator() {
            return authenticator;
        }
    }

    public static SessionInfo authenticate(String httpMethod, URI uri,
                                           LinkedListMultimap<String, String> headers)
            throws GalaxyAuthenticatorException {
        Mechanism mechanism = Mechanism.GALAXY_V2;
        String authMechString;
        String authHeader = HttpUtils.getSingleHeader("authorization", headers);
        if (authHeader != null) {
            // Only the first space-separated token names the mechanism, so "Galaxy-V2 key:sig"
            // gives "Galaxy-V2". A header that starts with a space gives an empty token, which
            // matches no name and falls back to GALAXY_V2.
            authMechString = authHeader.split(" ")[0].trim();
        } else {
            authMechString = HttpUtils.getSingleParam("Authentication", uri);
        }
        if (authMechString != null) {
            for (Mechanism m: Mechanism.values()) {
                if (m.getName().equalsIgnoreCase(authMechString)) {
                    mechanism = m;
                    break;
                }
            }
        }
        return mechanism.getAuthenticator().doAuthentication(httpMethod, uri, headers);
    }

    /**
     * Subclasses receive the request arguments unchanged. They return a session, or signal failure
     * with null or a GalaxyAuthenticatorException, as SignatureAuthenticator does.
     */
    protected abstract SessionInfo doAuthentication(String httpMethod, URI uri,
                                                    LinkedListMultimap<String, String> headers)
            throws GalaxyAuthenticatorException;
}
