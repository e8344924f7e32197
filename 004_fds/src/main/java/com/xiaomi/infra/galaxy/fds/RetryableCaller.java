/*
 * Template for FDS calls with retries. Subclasses supply doCall, and call runs it up to four times
 * (one attempt plus three retries) with no delay between attempts, invoking beforeRetry before
 * each retry. A 404 returns null at once, the fourth client failure is wrapped in a
 * RuntimeException carrying the given message, and exceptions of any other type pass straight
 * through.
 */
package com.xiaomi.infra.galaxy.fds;

import com.xiaomi.infra.galaxy.fds.client.exception.GalaxyFDSClientException;

public abstract class RetryableCaller<V> {
  private static final int MAX_RETRY = 3;

  protected abstract V doCall() throws GalaxyFDSClientException;

  public V call(String errorMessage) {
    int retry = 0;
    while (true) {
      try {
        return doCall();
      } catch (GalaxyFDSClientException e) {
        if (e.getStatusCode() == 404) {
          // NOT_FOUND exception
          return null;
        }
        if (retry < MAX_RETRY) {
          // retry
          retry++;
        } else {
          throw new RuntimeException(errorMessage, e);
        }
      }
      try {
        beforeRetry();
      } catch (Exception e1) {
        throw new RuntimeException("Failed to retry", e1);
      }
    }
  }

  protected void beforeRetry() throws Exception {
  }
}
