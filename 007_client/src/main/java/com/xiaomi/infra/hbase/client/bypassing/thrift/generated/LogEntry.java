/*
 * Holds one log entry, a category and a message, and moves it to and from a Thrift protocol. write
 * emits each non-null field under its id and then a stop marker; read takes fields until that
 * stop, keeping ids 1 and 2 when they come as strings and skipping anything else. _Fields maps ids
 * and names for the generic TBase accessors, which count a null field as unset.
 */
package com.xiaomi.infra.hbase.client.bypassing.thrift.generated;

import java.util.Comparator;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * The scribe struct LogEntry { 1: string category, 2: string message }, written by hand in the
 * form the Thrift 0.9 compiler gives (binary field encoding only).
 */
public class LogEntry implements TBase<LogEntry, LogEntry._Fields> {
  /**
   * Field headers that write puts before each value; the ids must match those read checks.
   */
  private static final TStruct STRUCT_DESC = new TStruct("LogEntry");
  private static final TField CATEGORY_FIELD_DESC = new TField("category", TType.STRING, (short) 1);
  private static final TField MESSAGE_FIELD_DESC = new TField("message", TType.STRING, (short) 2);

  public String category; // required
  public String message; // required

  /**
   * Lookup of the two fields by Thrift id or name for the generic accessors.
   */
  public enum _Fields implements TFieldIdEnum {
    CATEGORY((short) 1, "category"),
    MESSAGE((short) 2, "message");

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    /**
     * Any id other than 1 or 2 gives null.
     */
    public static _Fields findByThriftId(int fieldId) {
      return fieldId == 1 ? CATEGORY : fieldId == 2 ? MESSAGE : null;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  public LogEntry() {
  }

  public LogEntry(String category, String message) {
    this.category = category;
    this.message = message;
  }

  /**
   * Strings are immutable, so sharing them gives a full copy.
   */
  public LogEntry deepCopy() {
    return new LogEntry(category, message);
  }

  public void clear() {
    category = null;
    message = null;
  }

  public String getCategory() {
    return category;
  }

  public String getMessage() {
    return message;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  /**
   * A field is set exactly when it is non-null; an empty string still counts as set.
   */
  public boolean isSet(_Fields field) {
    return getFieldValue(field) != null;
  }

  /**
   * Any field other than CATEGORY, null included, answers the message.
   */
  public Object getFieldValue(_Fields field) {
    return field == _Fields.CATEGORY ? category : message;
  }

  public void setFieldValue(_Fields field, Object value) {
    if (field == _Fields.CATEGORY) {
      category = (String) value;
    } else {
      message = (String) value;
    }
  }

  /**
   * Orders by category, then message, with null before any string.
   */
  public int compareTo(LogEntry other) {
    Comparator<String> c = Comparator.nullsFirst(Comparator.naturalOrder());
    int r = c.compare(category, other.category);
    return r != 0 ? r : c.compare(message, other.message);
  }

  /**
   * Fields absent from the input keep their earlier values, since nothing is cleared first.
   */
  public void read(TProtocol iprot) throws TException {
    iprot.readStructBegin();
    while (true) {
      TField field = iprot.readFieldBegin();
      if (field.type == TType.STOP) {
        break;
      }
      if (field.id == 1 && field.type == TType.STRING) {
        category = iprot.readString();
      } else if (field.id == 2 && field.type == TType.STRING) {
        message = iprot.readString();
      } else {
        // An unknown id, or a known id with a non-string type, is skipped whole so the rest of the
        // struct still reads.
        TProtocolUtil.skip(iprot, field.type);
      }
      iprot.readFieldEnd();
    }
    iprot.readStructEnd();
  }

  /**
   * A null field is left out rather than written empty, so the reader keeps whatever it held.
   */
  public void write(TProtocol oprot) throws TException {
    oprot.writeStructBegin(STRUCT_DESC);
    if (category != null) {
      oprot.writeFieldBegin(CATEGORY_FIELD_DESC);
      oprot.writeString(category);
      oprot.writeFieldEnd();
    }
    if (message != null) {
      oprot.writeFieldBegin(MESSAGE_FIELD_DESC);
      oprot.writeString(message);
      oprot.writeFieldEnd();
    }
    // The stop marker ends the field loop of read.
    oprot.writeFieldStop();
    oprot.writeStructEnd();
  }

  @Override
  public String toString() {
    return "LogEntry(category:" + category + ", message:" + message + ")";
  }
}
