/*
 * Lists the HMAC algorithms that Verifier accepts for recomputing request signatures.
 */
package com.xiaomi.infra.galaxy.auth.authentication.signature;

public enum SignAlgorithm {
  HmacMD5,
  HmacSHA1,
  HmacSHA256
}
