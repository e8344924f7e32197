/*
 * Thread-safe tallies shared by the main thread and every encryption task. The processing count
 * goes up once per submitted task and down in that task's finally block, so zero means all
 * submitted work has ended. The skip, success and failure counts only ever grow and feed the
 * status log.
 */
package com.xiaomi.infra.galaxy.fds;

import java.util.concurrent.atomic.AtomicLong;

public class Counter {
  private AtomicLong encryptedObjects;
  private AtomicLong encryptedFailed = new AtomicLong(0);
  private AtomicLong skipObjects;
  private AtomicLong processingCounter;

  public Counter() {
    this.skipObjects = new AtomicLong(0);
    this.encryptedObjects = new AtomicLong(0);
    this.processingCounter = new AtomicLong(0);
  }

  public long getEncryptedFailed() {
    return encryptedFailed.get();
  }

  public long getProcessingCounter() {
    return processingCounter.get();
  }

  public long getEncryptedObjects() {
    return encryptedObjects.get();
  }

  public long getSkipObjects() {
    return skipObjects.get();
  }

  public void incSkipObjects() {
    this.skipObjects.incrementAndGet();
  }

  public void incEncryptedObjects() {
    this.encryptedObjects.incrementAndGet();
  }

  public void incProcessingCounter() {
    this.processingCounter.incrementAndGet();
  }

  public void incEncryptedFailed() {
    this.encryptedFailed.incrementAndGet();
  }

  /**
   * Called in each task's finally block, so it balances the increment even when the task throws.
   */
  public void decProcessingCounter() {
    this.processingCounter.decrementAndGet();
  }
}
