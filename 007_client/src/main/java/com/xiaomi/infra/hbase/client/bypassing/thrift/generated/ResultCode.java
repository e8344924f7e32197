package com.xiaomi.infra.hbase.client.bypassing.thrift.generated;

import org.apache.thrift.TEnum;

/**
 * The scribe enum ResultCode { OK, TRY_LATER } that Log answers, in Thrift 0.9 form.
 */
public enum ResultCode implements TEnum {
  OK(0),
  TRY_LATER(1);

  private final int value;

  ResultCode(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static ResultCode findByValue(int value) {
    return value == 0 ? OK : value == 1 ? TRY_LATER : null;
  }
}
