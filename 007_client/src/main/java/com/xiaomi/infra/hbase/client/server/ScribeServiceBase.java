/*
 * Provides a base for scribe Thrift service handlers in which each status, counter, option,
 * profiling and lifecycle method of the interface throws a TException reading "not support"
 * instead of returning a value. Subclasses extend it and supply the rest of the interface, so
 * clients that call these methods get an error back.
 */
package com.xiaomi.infra.hbase.client.server;

import com.facebook.fb303.fb_status;
import com.xiaomi.infra.hbase.client.bypassing.thrift.generated.scribe;

import java.util.Map;

import org.apache.thrift.TException;

/**
 * Abstract because the interface methods not declared here are left to subclasses.
 */
public abstract class ScribeServiceBase implements scribe.Iface {
  
  @Override
  public long aliveSince() throws TException {
    // Monitoring callers get an exception rather than a start time, so they must treat failure as
    // the normal answer.
    throw new TException("not support");
  }

  @Override
  public long getCounter(String key) throws TException {
    throw new TException("not support");
  }

  @Override
  public Map<String, Long> getCounters() throws TException {
    throw new TException("not support");
  }

  @Override
  public String getCpuProfile(int duration) throws TException {
    throw new TException("not support");
  }

  @Override
  public String getName() throws TException {
    throw new TException("not support");
  }

  @Override
  public String getOption(String key) throws TException {
    throw new TException("not support");
  }

  @Override
  public Map<String, String> getOptions() throws TException {
    throw new TException("not support");
  }

  @Override
  public fb_status getStatus() throws TException {
    throw new TException("not support");
  }

  @Override
  public String getStatusDetails() throws TException {
    throw new TException("not support");
  }

  @Override
  public String getVersion() throws TException {
    throw new TException("not support");
  }

  @Override
  public void reinitialize() throws TException {
    throw new TException("not support");
  }

  @Override
  public void setOption(String key, String value) throws TException {
    throw new TException("not support");
  }

  @Override
  public void shutdown() throws TException {
    // A remote shutdown request never stops the server through this handler.
    throw new TException("not support");
  }
}
