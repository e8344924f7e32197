package com.xiaomi.infra.hbase.client;

/**
 * The one checked exception of the client: every failure of a call reaches the caller as this.
 */
public class HException extends Exception {
  public HException(String message) {
    super(message);
  }

  public HException(Throwable cause) {
    super(cause);
  }

  public HException(String message, Throwable cause) {
    super(message, cause);
  }
}
