/*
 * Verifies HMAC-SHA1 request signatures and builds a developer SessionInfo on success. Credentials
 * come from a presigned URI, which must not be expired, or from the first "authorization" header
 * value, whose date headers must pass a skew check. Missing credentials give a null result. An
 * unknown HTTP method, expiry, skew or a signature mismatch throws a GalaxyAuthenticatorException
 * or one of its subclasses. On a match, the provider supplies the developer ID and secret stored
 * in the session.
 */
package com.xiaomi.infra.galaxy.auth.authentication;

import com.google.common.collect.LinkedListMultimap;
import com.xiaomi.infra.galaxy.auth.Authenticator;
import com.xiaomi.infra.galaxy.auth.GalaxyAuthenticatorException;
import com.xiaomi.infra.galaxy.auth.authentication.exception.RequestExpiredException;
import com.xiaomi.infra.galaxy.auth.authentication.exception.RequestTimeTooSkewedException;
import com.xiaomi.infra.galaxy.auth.authentication.exception.SignatureDoesNotMatchException;
import com.xiaomi.infra.galaxy.auth.authentication.signature.SignAlgorithm;
import com.xiaomi.infra.galaxy.auth.authentication.signature.SignatureUtil;
import com.xiaomi.infra.galaxy.auth.authentication.signature.Verifier;

import java.net.URI;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SignatureAuthenticator extends Authenticator {
    private static final Log LOG = LogFactory.getLog(SignatureAuthenticator.class);

    /**
     * Resolved once when the class is initialized. If the provider class cannot be loaded or
     * instantiated, newInstance throws a RuntimeException, so initializing this class fails.
     */
    private static final XiaomiAuthSpi AUTH_PROVIDER = XiaomiAuthSpi.newInstance();

    @Override
    protected SessionInfo doAuthentication(String httpMethod, URI uri,
                                           LinkedListMultimap<String, String> headers)
            throws GalaxyAuthenticatorException {
        String accessKeyId = null;
        String signature = null;
        // Presign url check
        if (SignatureUtil.isPreSignedUri(uri)) {
            if (!SignatureUtil.checkExpireTime(uri)) {
                LOG.error("The request URI is expired, uri=" + uri);
                throw new RequestExpiredException();
            }
            accessKeyId = SignatureUtil.getAccessKeyId(uri);
            signature = SignatureUtil.getSignature(uri);
        } else {
            // Guava's LinkedListMultimap returns an empty list for an absent key, so no null check
            // is needed; only the first value is parsed.
            List<String> authValues = headers.get("authorization");
            if (!authValues.isEmpty()) {
                accessKeyId = SignatureUtil.getAccessKeyId(authValues.get(0));
                signature = SignatureUtil.getSignature(authValues.get(0));
            }
            // check header sign expire time
            if (accessKeyId != null && signature != null &&
                    !SignatureUtil.checkDateTime(headers)) {
                LOG.error("The request time is too skewed, may be a replay attack, uri=" + uri);
                throw new RequestTimeTooSkewedException();
            }
        }
        // Failure here is a null return rather than an exception, so callers must treat null as
        // rejection.
        if (accessKeyId == null || signature == null) {
            LOG.error("Invalid authentication information, uri=" + uri);
            return null;
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Will perform authentication for " + accessKeyId + " with signature " + signature);
        }
        HttpMethod method;
        try {
            // valueOf is case-sensitive, so "get" or "PATCH" ends in a
            // GalaxyAuthenticatorException.
            method = HttpMethod.valueOf(httpMethod);
        } catch (IllegalArgumentException e) {
            throw new GalaxyAuthenticatorException("Unsupported HTTP method: " + httpMethod, e);
        }
        if (Verifier.verify(accessKeyId, null, signature, SignAlgorithm.HmacSHA1,
                method, uri, headers)) {
            // XiaomiAuthProvider returns null when its lookup fails, and that value is passed on
            // to the builder unchecked.
            String developerId = AUTH_PROVIDER.getDeveloperIdByAccessKey(accessKeyId);
            if (LOG.isDebugEnabled()) {
                LOG.debug("app key:" + accessKeyId + ", developer ID:" + developerId);
            }
            // The access key is stored as both the user ID and the access key ID.
            return new SessionInfo.Builder()
                    .withDeveloperId(developerId)
                    .withUserId(accessKeyId)
                    .withAuthType(SessionInfo.AuthType.DEVELOPER)
                    .withUserType(SessionInfo.UserType.LOGIN_USER)
                    .withAccessKeyId(accessKeyId)
                    .withSecretAccessKeyId(AUTH_PROVIDER.getAppSecretByAccessKey(accessKeyId))
                    .build();
        } else {
            LOG.error("Signature doesn't match, uri=" + uri + ", accessKeyId=" + accessKeyId +
                    ", signature=" + signature);
            throw new SignatureDoesNotMatchException();
        }
    }
}
