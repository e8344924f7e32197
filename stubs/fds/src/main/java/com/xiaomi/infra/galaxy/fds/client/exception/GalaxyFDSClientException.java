package com.xiaomi.infra.galaxy.fds.client.exception;

/**
 * Stand-in for the object store client's exception. The status code is the HTTP status the store
 * answered, or -1 when no answer came.
 */
public class GalaxyFDSClientException extends Exception {
  private final int statusCode;

  public GalaxyFDSClientException(String message, int statusCode) {
    super(message);
    this.statusCode = statusCode;
  }

  public GalaxyFDSClientException(String message, Throwable cause) {
    super(message, cause);
    this.statusCode = -1;
  }

  public int getStatusCode() {
    return statusCode;
  }
}
