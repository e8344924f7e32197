package com.xiaomi.infra.galaxy.fds.client.credential;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the object store client's credential: an access key and the secret that signs each
 * request.
 */
public interface GalaxyFDSCredential {
  String getAccessKey();

  String getSecretKey();

  /** The Authorization header value: access key and HMAC-SHA256 of method, raw path and date. */
  default String authorization(String method, String rawPath, String date) {
    try {
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      byte[] sign = mac.doFinal((method + "\n" + rawPath + "\n" + date).getBytes(StandardCharsets.UTF_8));
      return "FDS " + getAccessKey() + ":" + Base64.getEncoder().encodeToString(sign);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
