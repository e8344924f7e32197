/*
 * Unchecked exception, so callers need not declare it in throws clauses.
 */
package com.xiaomi.infra.galaxy.fds.exception;

public class BucketAllocatorException extends RuntimeException {
  public BucketAllocatorException(String msg) {
    super(msg);
  }
  
  /**
   * Message stays null here.
   */
  public BucketAllocatorException() {}
}
