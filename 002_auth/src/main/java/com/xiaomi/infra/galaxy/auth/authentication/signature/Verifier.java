package com.xiaomi.infra.galaxy.auth.authentication.signature;

import com.google.common.base.Preconditions;
import com.google.common.collect.LinkedListMultimap;
import com.xiaomi.infra.galaxy.auth.GalaxyAuthenticatorException;
import com.xiaomi.infra.galaxy.auth.authentication.HttpMethod;
import com.xiaomi.infra.galaxy.auth.authentication.XiaomiAuthSpi;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Provide verify method.
 */
public class Verifier {
  private static final Log LOG = LogFactory.getLog(Verifier.class);
  private static final XiaomiAuthSpi AUTH_PROVIDER = XiaomiAuthSpi.newInstance();

  /**
   * Verify signature.
   * @param accessKeyId String access key id
   * @param secretAccessKeyId String secret access key id, looked up by access key id if null
   * @param signature String signature
   * @param algorithm SignAlgorithm sign algorithm
   * @param httpMethod HttpMethod HTTP method
   * @param uri URI request URI
   * @param httpHeaders LinkedListMultimap HTTP headers
   * @return boolean true if verify successfully, else false
   * @throws GalaxyAuthenticatorException if the secret cannot be obtained or signing fails
   */
  public static boolean verify(String accessKeyId, String secretAccessKeyId, String signature,
                               SignAlgorithm algorithm, HttpMethod httpMethod, URI uri,
                               LinkedListMultimap<String, String> httpHeaders)
      throws GalaxyAuthenticatorException {
    Preconditions.checkNotNull(accessKeyId);
    Preconditions.checkNotNull(signature);
    Preconditions.checkNotNull(algorithm);
    Preconditions.checkNotNull(httpMethod);
    Preconditions.checkNotNull(uri);
    Exception error = null;
    try {
      if (secretAccessKeyId == null) {
        // The secret is looked up only when the caller passes none; a secret the caller supplies
        // is used as given.
        secretAccessKeyId = AUTH_PROVIDER.getAppSecretByAccessKey(accessKeyId);
        if (secretAccessKeyId == null) {
          // Thrown inside the try but not caught below, so it reaches the caller unwrapped rather
          // than as "Sign error".
          throw new GalaxyAuthenticatorException("Cannot get secret");
        }
      }
      String expectedSignature = Signer.signToBase64(httpMethod, uri, httpHeaders, 
          secretAccessKeyId, algorithm);
      // The guard skips building the message when debug logging is off.
      if (LOG.isDebugEnabled()) {
        LOG.debug("Verify signature: uri=" + uri + ", "
            + "expectedSignature=" + expectedSignature + ", actualSignature=" + signature);
      }
      // Constant-time match against the Base64 signature recomputed from the same method, URI,
      // headers and secret.
      return MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
          expectedSignature.getBytes(StandardCharsets.UTF_8));
    } catch (InvalidKeyException e) {
      error = e;
      LOG.error("Secret key is invalid when sign: " + uri, e);
    } catch (NoSuchAlgorithmException e) {
      error = e;
      LOG.error("Sign algorithm isn't supported, algorithm=" + algorithm.name());
    }
    // Reached only after one of the two catches, so the cause is never null.
    throw new GalaxyAuthenticatorException("Sign error", error);
  }
}
