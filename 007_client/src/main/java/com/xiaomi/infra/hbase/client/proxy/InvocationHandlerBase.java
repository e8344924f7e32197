package com.xiaomi.infra.hbase.client.proxy;

import java.lang.reflect.InvocationHandler;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the client's proxy handlers that hand extra work for each call to a worker pool fed
 * by a bounded queue; the subclass builds the queue and the pool.
 */
public abstract class InvocationHandlerBase implements InvocationHandler {
  protected int maxQueuedRequestCount;
  protected BlockingQueue<Runnable> requestQueue;
  protected ThreadPoolExecutor executor;
}
