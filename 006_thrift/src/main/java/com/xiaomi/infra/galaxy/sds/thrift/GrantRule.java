/*
 * Holds one grant rule, a two-level map from string to string to a list of Permission values, and
 * moves it to and from Thrift encodings. Read and write pick an encoding from the protocol's
 * scheme class. The standard encoding tags field 1 with its type and id and skips fields it does
 * not know. The tuple encoding writes a one-bit presence set and then bare sizes and values. A
 * null map means the field is unset, and equals, hashCode, compareTo and both encoders all follow
 * that rule; Java serialization reuses the compact protocol path.
 */
package com.xiaomi.infra.galaxy.sds.thrift;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libthrift091.TBase;
import libthrift091.TBaseHelper;
import libthrift091.TException;
import libthrift091.TFieldIdEnum;
import libthrift091.TFieldRequirementType;
import libthrift091.meta_data.EnumMetaData;
import libthrift091.meta_data.FieldMetaData;
import libthrift091.meta_data.FieldValueMetaData;
import libthrift091.meta_data.ListMetaData;
import libthrift091.meta_data.MapMetaData;
import libthrift091.protocol.TCompactProtocol;
import libthrift091.protocol.TField;
import libthrift091.protocol.TList;
import libthrift091.protocol.TMap;
import libthrift091.protocol.TProtocol;
import libthrift091.protocol.TProtocolUtil;
import libthrift091.protocol.TStruct;
import libthrift091.protocol.TTupleProtocol;
import libthrift091.protocol.TType;
import libthrift091.scheme.IScheme;
import libthrift091.scheme.SchemeFactory;
import libthrift091.scheme.StandardScheme;
import libthrift091.scheme.TupleScheme;
import libthrift091.transport.TIOStreamTransport;

public class GrantRule implements TBase<GrantRule, GrantRule._Fields>, Serializable, Cloneable, Comparable<GrantRule> {
  /**
   * Struct name that the standard scheme passes to writeStructBegin.
   */
  private static final TStruct STRUCT_DESC = new TStruct("GrantRule");

  /**
   * Header for field id 1 with type MAP; the standard reader matches on both the id and the type,
   * so changing either breaks reading of data already encoded.
   */
  private static final TField GRANT_RULE_FIELD_DESC = new TField("grantRule", TType.MAP, (short)1);

  /**
   * Keyed by the scheme class a protocol reports; read and write look up here, and a protocol
   * whose scheme is neither class gets null and fails with a NullPointerException.
   */
  private static final Map<Class<? extends IScheme>, SchemeFactory> schemes = new HashMap<Class<? extends IScheme>, SchemeFactory>();
  static {
    schemes.put(StandardScheme.class, new GrantRuleStandardSchemeFactory());
    schemes.put(TupleScheme.class, new GrantRuleTupleSchemeFactory());
  }

  /**
   * There is no separate presence flag: null means unset and any non-null map, even an empty one,
   * means set; the constructor and setter store the caller's map by reference.
   */
  public Map<String,Map<String,List<Permission>>> grantRule;

  /**
   * The set of fields this struct contains, along with convenience methods for finding and manipulating them.
   */
  public enum _Fields implements TFieldIdEnum {
    GRANT_RULE((short)1, "grantRule");

    /**
     * Filled once from every constant in the static block below, so findByName can resolve
     * "grantRule" to GRANT_RULE.
     */
    private static final Map<String, _Fields> byName = new HashMap<String, _Fields>();

    static {
      for (_Fields field : EnumSet.allOf(_Fields.class)) {
        byName.put(field.getFieldName(), field);
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, or null if its not found.
     */
    public static _Fields findByThriftId(int fieldId) {
      // Only id 1 is known; any other id returns null, and fieldForId passes that null on to its
      // callers.
      switch(fieldId) {
        case 1: // GRANT_RULE
          return GRANT_RULE;
        default:
          return null;
      }
    }

    /**
     * Find the _Fields constant that matches fieldId, throwing an exception
     * if it is not found.
     */
    public static _Fields findByThriftIdOrThrow(int fieldId) {
      _Fields fields = findByThriftId(fieldId);
      if (fields == null) throw new IllegalArgumentException("Field " + fieldId + " doesn't exist!");
      return fields;
    }

    /**
     * Find the _Fields constant that matches name, or null if its not found.
     */
    public static _Fields findByName(String name) {
      // Unknown names return null rather than throwing.
      return byName.get(name);
    }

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

  public static final Map<_Fields, FieldMetaData> metaDataMap;
  static {
    // Describes the nested types all the way down to the Permission enum; addStructMetaDataMap
    // then registers this layout under GrantRule.class.
    Map<_Fields, FieldMetaData> tmpMap = new EnumMap<_Fields, FieldMetaData>(_Fields.class);
    tmpMap.put(_Fields.GRANT_RULE, new FieldMetaData("grantRule", TFieldRequirementType.DEFAULT, 
        new MapMetaData(TType.MAP, 
            new FieldValueMetaData(TType.STRING), 
            new MapMetaData(TType.MAP, 
                new FieldValueMetaData(TType.STRING), 
                new ListMetaData(TType.LIST, 
                    new EnumMetaData(TType.ENUM, Permission.class))))));
    metaDataMap = Collections.unmodifiableMap(tmpMap);
    FieldMetaData.addStructMetaDataMap(GrantRule.class, metaDataMap);
  }

  public GrantRule() {
  }

  public GrantRule(
    Map<String,Map<String,List<Permission>>> grantRule)
  {
    this();
    // The map is not copied, so later changes the caller makes to it show through this struct.
    this.grantRule = grantRule;
  }

  /**
   * Performs a deep copy on <i>other</i>.
   */
  public GrantRule(GrantRule other) {
    // An unset source leaves the copy unset, so a null map stays null rather than becoming an
    // empty map.
    if (other.isSetGrantRule()) {
      Map<String,Map<String,List<Permission>>> __this__grantRule = new HashMap<String,Map<String,List<Permission>>>(other.grantRule.size());
      for (Map.Entry<String, Map<String,List<Permission>>> other_element : other.grantRule.entrySet()) {
        String other_element_key = other_element.getKey();
        Map<String,List<Permission>> other_element_value = other_element.getValue();

        // Strings are immutable, so keys are shared instead of copied.
        String __this__grantRule_copy_key = other_element_key;

        Map<String,List<Permission>> __this__grantRule_copy_value = new HashMap<String,List<Permission>>(other_element_value.size());
        for (Map.Entry<String, List<Permission>> other_element_value_element : other_element_value.entrySet()) {
          String other_element_value_element_key = other_element_value_element.getKey();
          List<Permission> other_element_value_element_value = other_element_value_element.getValue();

          String __this__grantRule_copy_value_copy_key = other_element_value_element_key;

          // Each list is rebuilt, while the Permission enum constants in it are shared; for a
          // source entry holding [p], the copy gets new outer and inner maps and a new list
          // holding the same p, so adding to the copy's list leaves the source unchanged.
          List<Permission> __this__grantRule_copy_value_copy_value = new ArrayList<Permission>(other_element_value_element_value.size());
          for (Permission other_element_value_element_value_element : other_element_value_element_value) {
            __this__grantRule_copy_value_copy_value.add(other_element_value_element_value_element);
          }

          __this__grantRule_copy_value.put(__this__grantRule_copy_value_copy_key, __this__grantRule_copy_value_copy_value);
        }

        __this__grantRule.put(__this__grantRule_copy_key, __this__grantRule_copy_value);
      }
      this.grantRule = __this__grantRule;
    }
  }

  /**
   * Gives the same result as the copy constructor: only keys and enum constants are shared with
   * this instance.
   */
  public GrantRule deepCopy() {
    return new GrantRule(this);
  }

  @Override
  public void clear() {
    // Resets the field to unset rather than emptying it, so isSetGrantRule reports false
    // afterwards.
    this.grantRule = null;
  }

  public int getGrantRuleSize() {
    // Unset and empty both report 0, so use isSetGrantRule to tell them apart.
    return (this.grantRule == null) ? 0 : this.grantRule.size();
  }

  public void putToGrantRule(String key, Map<String,List<Permission>> val) {
    // Creates the outer map on first use, so a put on an unset struct works and also marks the
    // field set.
    if (this.grantRule == null) {
      this.grantRule = new HashMap<String,Map<String,List<Permission>>>();
    }
    this.grantRule.put(key, val);
  }

  public Map<String,Map<String,List<Permission>>> getGrantRule() {
    // Returns the live map, so callers that change it change this struct.
    return this.grantRule;
  }

  public GrantRule setGrantRule(Map<String,Map<String,List<Permission>>> grantRule) {
    this.grantRule = grantRule;
    return this;
  }

  public void unsetGrantRule() {
    this.grantRule = null;
  }

  /** Returns true if field grantRule is set (has been assigned a value) and false otherwise */
  public boolean isSetGrantRule() {
    return this.grantRule != null;
  }

  public void setGrantRuleIsSet(boolean value) {
    // Only false has an effect: set-ness comes from the map being non-null, so true cannot mark a
    // null map as set; both readers assign the map before calling this.
    if (!value) {
      this.grantRule = null;
    }
  }

  public void setFieldValue(_Fields field, Object value) {
    switch (field) {
    case GRANT_RULE:
      // A null value unsets the field; otherwise the cast checks only that value is a Map, so
      // wrong inner element types pass here and fail later, for example when writing.
      if (value == null) {
        unsetGrantRule();
      } else {
        setGrantRule((Map<String,Map<String,List<Permission>>>)value);
      }
      break;

    }
  }

  public Object getFieldValue(_Fields field) {
    switch (field) {
    case GRANT_RULE:
      return getGrantRule();

    }
    // Reached only if a _Fields constant has no case above.
    throw new IllegalStateException();
  }

  /** Returns true if field corresponding to fieldID is set (has been assigned a value) and false otherwise */
  public boolean isSet(_Fields field) {
    // A null field is rejected explicitly instead of failing inside the switch.
    if (field == null) {
      throw new IllegalArgumentException();
    }

    switch (field) {
    case GRANT_RULE:
      return isSetGrantRule();
    }
    throw new IllegalStateException();
  }

  @Override
  public boolean equals(Object that) {
    if (that == null)
      return false;
    if (that instanceof GrantRule)
      return this.equals((GrantRule)that);
    return false;
  }

  public boolean equals(GrantRule that) {
    if (that == null)
      return false;

    boolean this_present_grantRule = true && this.isSetGrantRule();
    boolean that_present_grantRule = true && that.isSetGrantRule();
    // Two unset maps are equal and one set with one unset are unequal; otherwise Map.equals
    // compares the entries, so inner maps must match and their lists must match in order.
    if (this_present_grantRule || that_present_grantRule) {
      if (!(this_present_grantRule && that_present_grantRule))
        return false;
      if (!this.grantRule.equals(that.grantRule))
        return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    List<Object> list = new ArrayList<Object>();

    boolean present_grantRule = true && (isSetGrantRule());
    // The presence flag is hashed before the map, so an unset struct hashes [false] while an empty
    // set map hashes [true, {}], which keeps hashing consistent with equals.
    list.add(present_grantRule);
    if (present_grantRule)
      list.add(grantRule);

    return list.hashCode();
  }

  @Override
  public int compareTo(GrantRule other) {
    // Objects of different runtime classes are ordered by class name, so the field comparison
    // below only ever runs on two GrantRule instances.
    if (!getClass().equals(other.getClass())) {
      return getClass().getName().compareTo(other.getClass().getName());
    }

    int lastComparison = 0;

    // Unset sorts before set, because false compares below true.
    lastComparison = Boolean.valueOf(isSetGrantRule()).compareTo(other.isSetGrantRule());
    if (lastComparison != 0) {
      return lastComparison;
    }
    if (isSetGrantRule()) {
      // Both maps are non-null here because their presence flags matched; the ordering itself is
      // delegated to TBaseHelper.compareTo.
      lastComparison = TBaseHelper.compareTo(this.grantRule, other.grantRule);
      if (lastComparison != 0) {
        return lastComparison;
      }
    }
    return 0;
  }

  public _Fields fieldForId(int fieldId) {
    return _Fields.findByThriftId(fieldId);
  }

  public void read(TProtocol iprot) throws TException {
    // The protocol chooses the encoding through its getScheme() class, and the factory builds a
    // new scheme object on every call.
    schemes.get(iprot.getScheme()).getScheme().read(iprot, this);
  }

  public void write(TProtocol oprot) throws TException {
    schemes.get(oprot.getScheme()).getScheme().write(oprot, this);
  }

  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder("GrantRule(");
    boolean first = true;

    sb.append("grantRule:");
    // An unset map prints as null; a set map prints through the map's own toString.
    if (this.grantRule == null) {
      sb.append("null");
    } else {
      sb.append(this.grantRule);
    }
    first = false;
    sb.append(")");
    return sb.toString();
  }

  /**
   * No field is required, so there is nothing to check, yet both schemes still call this after
   * reading and before writing.
   */
  public void validate() throws TException {
  }

  private void writeObject(ObjectOutputStream out) throws IOException {
    try {
      // Java serialization goes through the compact Thrift encoding instead of default field
      // serialization; TException is wrapped because this hook may only throw IOException.
      write(new TCompactProtocol(new TIOStreamTransport(out)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    try {
      // Rebuilds the instance from the same compact encoding; grantRule starts null and is only
      // set if field 1 is present in the stream.
      read(new TCompactProtocol(new TIOStreamTransport(in)));
    } catch (TException te) {
      throw new IOException(te);
    }
  }

  private static class GrantRuleStandardSchemeFactory implements SchemeFactory {
    public GrantRuleStandardScheme getScheme() {
      return new GrantRuleStandardScheme();
    }
  }

  private static class GrantRuleStandardScheme extends StandardScheme<GrantRule> {

    public void read(TProtocol iprot, GrantRule struct) throws TException {
      TField schemeField;
      iprot.readStructBegin();
      // Reads field headers until STOP, so the order of fields on the wire does not matter.
      while (true)
      {
        schemeField = iprot.readFieldBegin();
        if (schemeField.type == TType.STOP) { 
          break;
        }
        switch (schemeField.id) {
          case 1: // GRANT_RULE
            // A field 1 whose wire type is not MAP is skipped rather than failing, which leaves
            // grantRule as it was.
            if (schemeField.type == TType.MAP) {
              {
                TMap _map70 = iprot.readMapBegin();
                // Twice the announced size keeps the map from resizing while it fills; for
                // example, size 3 gives 6, which HashMap rounds up to 8 with a resize threshold of
                // 6.
                struct.grantRule = new HashMap<String,Map<String,List<Permission>>>(2*_map70.size);
                String _key71;
                Map<String,List<Permission>> _val72;
                for (int _i73 = 0; _i73 < _map70.size; ++_i73)
                {
                  _key71 = iprot.readString();
                  {
                    TMap _map74 = iprot.readMapBegin();
                    _val72 = new HashMap<String,List<Permission>>(2*_map74.size);
                    String _key75;
                    List<Permission> _val76;
                    for (int _i77 = 0; _i77 < _map74.size; ++_i77)
                    {
                      _key75 = iprot.readString();
                      {
                        TList _list78 = iprot.readListBegin();
                        _val76 = new ArrayList<Permission>(_list78.size);
                        Permission _elem79;
                        for (int _i80 = 0; _i80 < _list78.size; ++_i80)
                        {
                          // Each permission travels as its i32 value and is turned back into an
                          // enum through Permission.findByValue.
                          _elem79 = Permission.findByValue(iprot.readI32());
                          _val76.add(_elem79);
                        }
                        iprot.readListEnd();
                      }
                      _val72.put(_key75, _val76);
                    }
                    iprot.readMapEnd();
                  }
                  // A key that appears twice in the stream overwrites its earlier entry, so the
                  // last one wins.
                  struct.grantRule.put(_key71, _val72);
                }
                iprot.readMapEnd();
              }
              struct.setGrantRuleIsSet(true);
            } else { 
              TProtocolUtil.skip(iprot, schemeField.type);
            }
            break;
          default:
            // Unknown field ids are skipped, so data carrying extra fields still reads.
            TProtocolUtil.skip(iprot, schemeField.type);
        }
        iprot.readFieldEnd();
      }
      iprot.readStructEnd();
      struct.validate();
    }

    public void write(TProtocol oprot, GrantRule struct) throws TException {
      struct.validate();

      oprot.writeStructBegin(STRUCT_DESC);
      // An unset map writes no field at all, so a reader sees only STOP and leaves grantRule null.
      if (struct.grantRule != null) {
        oprot.writeFieldBegin(GRANT_RULE_FIELD_DESC);
        {
          // Each map header carries the key type, value type and entry count taken from size(), so
          // the maps must not change while they are being written.
          oprot.writeMapBegin(new TMap(TType.STRING, TType.MAP, struct.grantRule.size()));
          for (Map.Entry<String, Map<String,List<Permission>>> _iter81 : struct.grantRule.entrySet())
          {
            oprot.writeString(_iter81.getKey());
            {
              oprot.writeMapBegin(new TMap(TType.STRING, TType.LIST, _iter81.getValue().size()));
              for (Map.Entry<String, List<Permission>> _iter82 : _iter81.getValue().entrySet())
              {
                oprot.writeString(_iter82.getKey());
                {
                  oprot.writeListBegin(new TList(TType.I32, _iter82.getValue().size()));
                  for (Permission _iter83 : _iter82.getValue())
                  {
                    // Writes each enum's numeric value, the inverse of findByValue on read.
                    oprot.writeI32(_iter83.getValue());
                  }
                  oprot.writeListEnd();
                }
              }
              oprot.writeMapEnd();
            }
          }
          oprot.writeMapEnd();
        }
        oprot.writeFieldEnd();
      }
      // STOP ends the field loop in the standard reader.
      oprot.writeFieldStop();
      oprot.writeStructEnd();
    }

  }

  private static class GrantRuleTupleSchemeFactory implements SchemeFactory {
    public GrantRuleTupleScheme getScheme() {
      return new GrantRuleTupleScheme();
    }
  }

  private static class GrantRuleTupleScheme extends TupleScheme<GrantRule> {

    @Override
    public void write(TProtocol prot, GrantRule struct) throws TException {
      TTupleProtocol oprot = (TTupleProtocol) prot;
      // Bit 0 records whether grantRule is present; because this encoding has no field headers,
      // reader and writer must agree on this exact layout.
      BitSet optionals = new BitSet();
      if (struct.isSetGrantRule()) {
        optionals.set(0);
      }
      oprot.writeBitSet(optionals, 1);
      if (struct.isSetGrantRule()) {
        {
          // Counts go out as bare i32 values with no element type bytes, since this struct's
          // layout fixes the types.
          oprot.writeI32(struct.grantRule.size());
          for (Map.Entry<String, Map<String,List<Permission>>> _iter84 : struct.grantRule.entrySet())
          {
            oprot.writeString(_iter84.getKey());
            {
              oprot.writeI32(_iter84.getValue().size());
              for (Map.Entry<String, List<Permission>> _iter85 : _iter84.getValue().entrySet())
              {
                oprot.writeString(_iter85.getKey());
                {
                  oprot.writeI32(_iter85.getValue().size());
                  for (Permission _iter86 : _iter85.getValue())
                  {
                    oprot.writeI32(_iter86.getValue());
                  }
                }
              }
            }
          }
        }
      }
    }

    @Override
    public void read(TProtocol prot, GrantRule struct) throws TException {
      TTupleProtocol iprot = (TTupleProtocol) prot;
      // Reads the same one-bit set; when bit 0 is clear, grantRule is left unchanged.
      BitSet incoming = iprot.readBitSet(1);
      if (incoming.get(0)) {
        {
          // This TMap only carries the count read from the stream; its type arguments just restate
          // the fixed layout.
          TMap _map87 = new TMap(TType.STRING, TType.MAP, iprot.readI32());
          struct.grantRule = new HashMap<String,Map<String,List<Permission>>>(2*_map87.size);
          String _key88;
          Map<String,List<Permission>> _val89;
          for (int _i90 = 0; _i90 < _map87.size; ++_i90)
          {
            _key88 = iprot.readString();
            {
              TMap _map91 = new TMap(TType.STRING, TType.LIST, iprot.readI32());
              _val89 = new HashMap<String,List<Permission>>(2*_map91.size);
              String _key92;
              List<Permission> _val93;
              for (int _i94 = 0; _i94 < _map91.size; ++_i94)
              {
                _key92 = iprot.readString();
                {
                  TList _list95 = new TList(TType.I32, iprot.readI32());
                  _val93 = new ArrayList<Permission>(_list95.size);
                  Permission _elem96;
                  for (int _i97 = 0; _i97 < _list95.size; ++_i97)
                  {
                    // Uses the same value-to-enum mapping as the standard reader, so both
                    // encodings decode permissions the same way.
                    _elem96 = Permission.findByValue(iprot.readI32());
                    _val93.add(_elem96);
                  }
                }
                _val89.put(_key92, _val93);
              }
            }
            struct.grantRule.put(_key88, _val89);
          }
        }
        // Has no effect beyond what is already true, since grantRule is non-null at this point.
        struct.setGrantRuleIsSet(true);
      }
    }
  }

}
