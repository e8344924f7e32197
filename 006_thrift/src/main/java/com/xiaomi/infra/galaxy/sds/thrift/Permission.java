package com.xiaomi.infra.galaxy.sds.thrift;

/**
 * A permission granted on a table, as a Thrift enum.
 */
public enum Permission implements libthrift091.TEnum {
  READ(1),
  WRITE(2);

  private final int value;

  private Permission(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  /**
   * Find the enum type by its integer value; null if the value is not known.
   */
  public static Permission findByValue(int value) {
    switch (value) {
      case 1:
        return READ;
      case 2:
        return WRITE;
      default:
        return null;
    }
  }
}
