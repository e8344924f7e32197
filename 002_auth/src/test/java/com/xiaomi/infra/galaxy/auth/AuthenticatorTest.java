/*
 * Exercises Authenticator.authenticate with header-signed and pre-signed requests produced by
 * Signer under HmacSHA1, against a credentials file registered once through a system property. It
 * also covers refusing other mechanisms and choosing the auth provider by property. Header-signed
 * cases sign the final headers before adding the authorization header, so a signature only fails
 * to match when a test alters a key, secret or value.
 */
package com.xiaomi.infra.galaxy.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.LinkedListMultimap;
import com.xiaomi.infra.galaxy.auth.authentication.HttpMethod;
import com.xiaomi.infra.galaxy.auth.authentication.SessionInfo;
import com.xiaomi.infra.galaxy.auth.authentication.XiaomiAuthSpi;
import com.xiaomi.infra.galaxy.auth.authentication.exception.RequestExpiredException;
import com.xiaomi.infra.galaxy.auth.authentication.exception.RequestTimeTooSkewedException;
import com.xiaomi.infra.galaxy.auth.authentication.exception.SignatureDoesNotMatchException;
import com.xiaomi.infra.galaxy.auth.authentication.miauth.SimpleAuthProvider;
import com.xiaomi.infra.galaxy.auth.authentication.signature.SignAlgorithm;
import com.xiaomi.infra.galaxy.auth.authentication.signature.Signer;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuthenticatorTest {
    /**
     * The query "acl" has no value, so Signer keeps it as a bare name; later URIs append "&..."
     * parameters to it.
     */
    private static final URI URI_ = URI.create("http://127.0.0.1/bucket/object?acl");
    private static final long MINUTE = 60_000;

    @BeforeAll
    static void registerApp(@TempDir Path dir) throws Exception {
        // One line with 7, key1, secret1 and 42; the tests expect key1 to verify with secret1 and
        // to yield developer id 42.
        Path file = Files.writeString(dir.resolve("apps.txt"), "7 key1 secret1 42\n");
        System.setProperty("appstore.auth.file", file.toString());
    }

    /**
     * The date is formatted as RFC 1123 in UTC, the form checkDateTime parses; the remaining
     * arguments alternate header name and value.
     */
    private static LinkedListMultimap<String, String> headers(long dateMillis, String... pairs) {
        LinkedListMultimap<String, String> headers = LinkedListMultimap.create();
        headers.put("date", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(dateMillis).atZone(ZoneOffset.UTC)));
        for (int i = 0; i < pairs.length; i += 2) {
            headers.put(pairs[i], pairs[i + 1]);
        }
        return headers;
    }

    private static String sign(String method, URI uri, LinkedListMultimap<String, String> headers, String secret)
            throws Exception {
        return Signer.signToBase64(HttpMethod.valueOf(method), uri, headers, secret, SignAlgorithm.HmacSHA1);
    }

    private static SessionInfo signAndAuthenticate(String method, LinkedListMultimap<String, String> headers,
                                                   String key, String secret) throws Exception {
        // Signer canonicalizes only content-md5, content-type, date and x-xiaomi- headers, so
        // adding authorization after signing leaves the signature valid.
        headers.put("authorization", "Galaxy-V2 " + key + ":" + sign(method, URI_, headers, secret));
        return Authenticator.authenticate(method, URI_, headers);
    }

    private static URI preSigned(long expires) throws Exception {
        // AccessKeyId and Expires are in the query before signing; Signer drops both from the path
        // line and puts the Expires value on the date line, so the signature covers the expiry.
        URI uri = URI.create(URI_ + "&AccessKeyId=key1&Expires=" + expires);
        String signature = sign("GET", uri, LinkedListMultimap.create(), "secret1");
        // The Base64 signature is URL-encoded because getParams decodes the query and would turn
        // any '+' into a space.
        return URI.create(uri + "&Signature=" + URLEncoder.encode(signature, StandardCharsets.UTF_8));
    }

    @Test
    void headerSignedRequestsGiveTheDevelopersSession() throws Exception {
        long now = System.currentTimeMillis();
        assertEquals("42", signAndAuthenticate("GET", headers(now), "key1", "secret1").getDeveloperId());
        LinkedListMultimap<String, String> put = headers(now, "content-type", "text/plain", "x-xiaomi-meta-a", "1");
        SessionInfo session = signAndAuthenticate("PUT", put, "key1", "secret1");
        assertEquals("42", session.getDeveloperId());
        assertEquals("key1", session.getAccessKeyId());
        // x-xiaomi- headers are part of the canonical string, so changing one after signing must
        // break the match.
        put.replaceValues("x-xiaomi-meta-a", List.of("2"));
        assertThrows(SignatureDoesNotMatchException.class, () -> Authenticator.authenticate("PUT", URI_, put));
    }

    @Test
    void wrongSecretOrUnknownKeyIsRefused() {
        long now = System.currentTimeMillis();
        assertThrows(SignatureDoesNotMatchException.class,
                () -> signAndAuthenticate("GET", headers(now), "key1", "secret2"));
        // An unknown key fails before any signature comparison, with its own exception and
        // message.
        GalaxyAuthenticatorException e = assertThrows(GalaxyAuthenticatorException.class,
                () -> signAndAuthenticate("GET", headers(now), "key2", "secret1"));
        assertEquals("Cannot get secret", e.getMessage());
    }

    @Test
    void dateTooFarFromNowOrMissingIsTooSkewed() {
        // Sixteen minutes exceeds MAX_SKEW_MILLIS of fifteen.
        assertThrows(RequestTimeTooSkewedException.class, () -> signAndAuthenticate("GET",
                headers(System.currentTimeMillis() + 16 * MINUTE), "key1", "secret1"));
        LinkedListMultimap<String, String> noDate = LinkedListMultimap.create();
        // With no date header checkDateTime returns false, which is reported as skew, not as a
        // missing header.
        assertThrows(RequestTimeTooSkewedException.class,
                () -> signAndAuthenticate("GET", noDate, "key1", "secret1"));
    }

    @Test
    void preSignedUriHoldsUntilItExpires() throws Exception {
        long expires = System.currentTimeMillis() + MINUTE;
        URI uri = preSigned(expires);
        assertEquals("42", Authenticator.authenticate("GET", uri, LinkedListMultimap.create()).getDeveloperId());
        // A larger Expires changes the date line of the canonical string, so the old signature no
        // longer matches.
        URI extended = URI.create(uri.toString().replace("Expires=" + expires, "Expires=" + (expires + MINUTE)));
        assertThrows(SignatureDoesNotMatchException.class,
                () -> Authenticator.authenticate("GET", extended, LinkedListMultimap.create()));
        // Correctly signed but expired 1 ms ago, so the expiry check is what refuses it.
        URI expired = preSigned(System.currentTimeMillis() - 1);
        assertThrows(RequestExpiredException.class,
                () -> Authenticator.authenticate("GET", expired, LinkedListMultimap.create()));
    }

    @Test
    void requestWithoutCredentialsGivesNoSession() throws Exception {
        // No authorization header and no Expires parameter means no credentials, answered with
        // null instead of an exception.
        assertNull(Authenticator.authenticate("GET", URI_, LinkedListMultimap.create()));
    }

    @Test
    void mechanismIsNamedByHeaderOrQuery() {
        LinkedListMultimap<String, String> sso = LinkedListMultimap.create();
        sso.put("authorization", "SSO token");
        assertThrows(UnsupportedOperationException.class, () -> Authenticator.authenticate("GET", URI_, sso));
        // The mechanism can be named by the authorization header's first word or by an
        // Authentication query parameter; neither SSO nor OAuth is supported here.
        assertThrows(UnsupportedOperationException.class, () -> Authenticator.authenticate("GET",
                URI.create(URI_ + "&Authentication=OAuth"), LinkedListMultimap.create()));
    }

    @Test
    void simpleProviderIsSelectableByProperty() {
        System.setProperty(XiaomiAuthSpi.GALAXY_FDS_XIAOMI_AUTH_SERVICE_PROVIDER_KEY,
                SimpleAuthProvider.class.getName());
        try {
            assertInstanceOf(SimpleAuthProvider.class, XiaomiAuthSpi.newInstance());
        } finally {
            // Cleared in finally so the provider choice does not carry into other tests.
            System.clearProperty(XiaomiAuthSpi.GALAXY_FDS_XIAOMI_AUTH_SERVICE_PROVIDER_KEY);
        }
    }
}
