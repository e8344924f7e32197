/*
 * Carries one Thrift service call, Log, which sends a list of log entries and answers a
 * ResultCode, on top of the base service it extends. On the client side Log writes a Log_args
 * under the method name and blocks for a Log_result; on the server side Processor looks up "Log",
 * reads a Log_args, calls the Iface and writes back a Log_result. Both structs share one _Fields
 * enum, and a reply without a usable success value turns into a MISSING_RESULT error at the
 * caller.
 */
package com.xiaomi.infra.hbase.client.bypassing.thrift.generated;

import com.facebook.fb303.FacebookService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.thrift.ProcessFunction;
import org.apache.thrift.TApplicationException;
import org.apache.thrift.TBase;
import org.apache.thrift.TBaseHelper;
import org.apache.thrift.TException;
import org.apache.thrift.TFieldIdEnum;
import org.apache.thrift.TProcessor;
import org.apache.thrift.protocol.TField;
import org.apache.thrift.protocol.TList;
import org.apache.thrift.protocol.TProtocol;
import org.apache.thrift.protocol.TProtocolUtil;
import org.apache.thrift.protocol.TStruct;
import org.apache.thrift.protocol.TType;

/**
 * The scribe service (service scribe extends fb303.FacebookService { ResultCode Log(1: list<LogEntry>
 * messages) }), written by hand in the form the Thrift 0.9 compiler gives: Iface, Client,
 * Processor and the argument and result structs of Log.
 */
public class scribe {
  /**
   * What a server implements and what Client answers; the base service's methods come with it.
   */
  public interface Iface extends FacebookService.Iface {
    public ResultCode Log(List<LogEntry> messages) throws TException;
  }

  public static class Client extends FacebookService.Client implements Iface {
    public Client(TProtocol prot) {
      // One protocol both writes requests and reads replies.
      super(prot, prot);
    }

    public Client(TProtocol iprot, TProtocol oprot) {
      super(iprot, oprot);
    }

    /**
     * Synchronous: the request goes out whole before the reply is read, so one Client must not
     * carry two calls at once.
     */
    public ResultCode Log(List<LogEntry> messages) throws TException {
      send_Log(messages);
      return recv_Log();
    }

    /**
     * The list is sent as it is, not copied; a null list is written with no messages field.
     */
    public void send_Log(List<LogEntry> messages) throws TException {
      Log_args args = new Log_args();
      args.messages = messages;
      sendBase("Log", args);
    }

    /**
     * receiveBase reads the reply into result and raises any application exception the server sent
     * back.
     */
    public ResultCode recv_Log() throws TException {
      Log_result result = new Log_result();
      receiveBase(result, "Log");
      // success is null when the reply has no field 0 or carries an int other than 0 or 1, since
      // findByValue gives null for those.
      if (result.success != null) {
        return result.success;
      }
      throw new TApplicationException(TApplicationException.MISSING_RESULT, "Log failed: unknown result");
    }
  }

  /**
   * Serves Log beside the base service's methods from one name-to-function map.
   */
  public static class Processor<I extends Iface> extends FacebookService.Processor<I> implements TProcessor {
    public Processor(I iface) {
      super(iface, getProcessMap(new HashMap<String, ProcessFunction<I, ? extends TBase>>()));
    }

    /**
     * Lets a subclass pass in a map that already holds its own functions; Log is added to it,
     * replacing any earlier "Log" entry.
     */
    protected Processor(I iface, Map<String, ProcessFunction<I, ? extends TBase>> processMap) {
      super(iface, getProcessMap(processMap));
    }

    private static <I extends Iface> Map<String, ProcessFunction<I, ? extends TBase>> getProcessMap(
        Map<String, ProcessFunction<I, ? extends TBase>> processMap) {
      processMap.put("Log", new Log<I>());
      return processMap;
    }

    /**
     * Server side of Log: turns a read Log_args into a call on the Iface.
     */
    public static class Log<I extends Iface> extends ProcessFunction<I, Log_args> {
      public Log() {
        super("Log");
      }

      public Log_args getEmptyArgsInstance() {
        return new Log_args();
      }

      /**
       * Not oneway, so the processor writes a reply the client's recv_Log waits for.
       */
      protected boolean isOneway() {
        return false;
      }

      /**
       * Exceptions from the Iface propagate; a null answer leaves success unset, which the client
       * reports as a missing result.
       */
      public Log_result getResult(I iface, Log_args args) throws TException {
        Log_result result = new Log_result();
        result.success = iface.Log(args.messages);
        return result;
      }
    }
  }

  /** One-field struct id of Log_args and Log_result. */
  public enum _Fields implements TFieldIdEnum {
    /**
     * Id 0 is the slot Thrift uses for a call's return value; id 1 is the first declared argument.
     */
    SUCCESS((short) 0, "success"),
    MESSAGES((short) 1, "messages");

    private final short _thriftId;
    private final String _fieldName;

    _Fields(short thriftId, String fieldName) {
      _thriftId = thriftId;
      _fieldName = fieldName;
    }

    public short getThriftFieldId() {
      return _thriftId;
    }

    public String getFieldName() {
      return _fieldName;
    }
  }

  /**
   * The argument struct of Log: field 1, the list of entries.
   */
  public static class Log_args implements TBase<Log_args, _Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("Log_args");
    /**
     * The field header marks a list; the list header written after it marks its elements as
     * structs.
     */
    private static final TField MESSAGES_FIELD_DESC = new TField("messages", TType.LIST, (short) 1);

    public List<LogEntry> messages; // required

    /**
     * Copies the list and each entry, so changes to the copy never reach the original; a null list
     * stays null.
     */
    public Log_args deepCopy() {
      Log_args copy = new Log_args();
      if (messages != null) {
        copy.messages = new ArrayList<LogEntry>();
        for (LogEntry entry : messages) {
          copy.messages.add(entry.deepCopy());
        }
      }
      return copy;
    }

    public void clear() {
      messages = null;
    }

    public _Fields fieldForId(int fieldId) {
      return fieldId == 1 ? _Fields.MESSAGES : null;
    }

    /**
     * The single field makes the field argument irrelevant here and in the two accessors below.
     */
    public boolean isSet(_Fields field) {
      return messages != null;
    }

    public Object getFieldValue(_Fields field) {
      return messages;
    }

    @SuppressWarnings("unchecked")
    public void setFieldValue(_Fields field, Object value) {
      messages = (List<LogEntry>) value;
    }

    public int compareTo(Log_args other) {
      return TBaseHelper.compareTo(messages, other.messages);
    }

    /**
     * A messages field in the input replaces the list with a new one sized from the list header;
     * without it the old list stays.
     */
    public void read(TProtocol iprot) throws TException {
      iprot.readStructBegin();
      while (true) {
        TField field = iprot.readFieldBegin();
        if (field.type == TType.STOP) {
          break;
        }
        if (field.id == 1 && field.type == TType.LIST) {
          TList list = iprot.readListBegin();
          messages = new ArrayList<LogEntry>(list.size);
          for (int i = 0; i < list.size; ++i) {
            LogEntry entry = new LogEntry();
            entry.read(iprot);
            messages.add(entry);
          }
          iprot.readListEnd();
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    /**
     * Entries are written in list order between the list's begin and end markers.
     */
    public void write(TProtocol oprot) throws TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (messages != null) {
        oprot.writeFieldBegin(MESSAGES_FIELD_DESC);
        oprot.writeListBegin(new TList(TType.STRUCT, messages.size()));
        for (LogEntry entry : messages) {
          entry.write(oprot);
        }
        oprot.writeListEnd();
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }

  /**
   * The reply struct of Log: field 0 holds the ResultCode.
   */
  public static class Log_result implements TBase<Log_result, _Fields> {
    private static final TStruct STRUCT_DESC = new TStruct("Log_result");
    /**
     * The enum goes over the wire as its i32 value.
     */
    private static final TField SUCCESS_FIELD_DESC = new TField("success", TType.I32, (short) 0);

    public ResultCode success; // required

    /**
     * Enum constants are singletons, so copying the reference is a full copy.
     */
    public Log_result deepCopy() {
      Log_result copy = new Log_result();
      copy.success = success;
      return copy;
    }

    public void clear() {
      success = null;
    }

    public _Fields fieldForId(int fieldId) {
      return fieldId == 0 ? _Fields.SUCCESS : null;
    }

    public boolean isSet(_Fields field) {
      return success != null;
    }

    public Object getFieldValue(_Fields field) {
      return success;
    }

    public void setFieldValue(_Fields field, Object value) {
      success = (ResultCode) value;
    }

    public int compareTo(Log_result other) {
      return TBaseHelper.compareTo(success, other.success);
    }

    public void read(TProtocol iprot) throws TException {
      iprot.readStructBegin();
      while (true) {
        TField field = iprot.readFieldBegin();
        if (field.type == TType.STOP) {
          break;
        }
        if (field.id == 0 && field.type == TType.I32) {
          // A value unknown to ResultCode becomes null here, and recv_Log then throws
          // MISSING_RESULT.
          success = ResultCode.findByValue(iprot.readI32());
        } else {
          TProtocolUtil.skip(iprot, field.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
    }

    public void write(TProtocol oprot) throws TException {
      oprot.writeStructBegin(STRUCT_DESC);
      if (success != null) {
        oprot.writeFieldBegin(SUCCESS_FIELD_DESC);
        // Writes the code's number: 0 for OK, 1 for TRY_LATER.
        oprot.writeI32(success.getValue());
        oprot.writeFieldEnd();
      }
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }
  }
}
