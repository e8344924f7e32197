// Stand-in for the cluster scheduler service client library's credential: a key id and secret key.
package com.xiaomi.infra.galaxy.rpc.thrift;

public class Credential {
  private UserType type;
  private String secretKeyId;
  private String secretKey;

  public Credential setType(UserType type) {
    this.type = type;
    return this;
  }

  public Credential setSecretKeyId(String secretKeyId) {
    this.secretKeyId = secretKeyId;
    return this;
  }

  public Credential setSecretKey(String secretKey) {
    this.secretKey = secretKey;
    return this;
  }

  public UserType getType() {
    return type;
  }

  public String getSecretKeyId() {
    return secretKeyId;
  }

  public String getSecretKey() {
    return secretKey;
  }
}
