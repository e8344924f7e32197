package com.xiaomi.infra.galaxy.fds.client.credential;

/** Stand-in for the object store client's plain access key / secret key credential. */
public class BasicFDSCredential implements GalaxyFDSCredential {
  private final String accessKey;
  private final String secretKey;

  public BasicFDSCredential(String accessKey, String secretKey) {
    this.accessKey = accessKey;
    this.secretKey = secretKey;
  }

  @Override
  public String getAccessKey() {
    return accessKey;
  }

  @Override
  public String getSecretKey() {
    return secretKey;
  }
}
