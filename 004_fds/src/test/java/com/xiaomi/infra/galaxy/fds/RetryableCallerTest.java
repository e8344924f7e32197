/*
 * Checks RetryableCaller's loop by recording each doCall and beforeRetry in the order they run. A
 * 503 is tried four times, with the retry hook between attempts, and then a RuntimeException
 * carrying the given message is thrown. A 404 answers null after a single call.
 */
package com.xiaomi.infra.galaxy.fds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.xiaomi.infra.galaxy.fds.client.exception.GalaxyFDSClientException;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class RetryableCallerTest {
  private final List<String> calls = new ArrayList<>();

  private RetryableCaller<String> failingWith(int status) {
    return new RetryableCaller<>() {
      @Override
      protected String doCall() throws GalaxyFDSClientException {
        calls.add("call");
        throw new GalaxyFDSClientException("status " + status, status);
      }

      @Override
      protected void beforeRetry() {
        calls.add("retry");
      }
    };
  }

  @Test
  void retriesThreeTimesThenGivesUpButAnswersNullAtOnceOn404() {
    RuntimeException e = assertThrows(RuntimeException.class, () -> failingWith(503).call("gave up"));
    assertEquals("gave up", e.getMessage());
    // Three retries make four calls, with no beforeRetry after the last one.
    assertEquals(List.of("call", "retry", "call", "retry", "call", "retry", "call"), calls);
    calls.clear();
    // A 404 is neither retried nor thrown; call answers null.
    assertNull(failingWith(404).call("gone"));
    assertEquals(List.of("call"), calls);
  }
}
