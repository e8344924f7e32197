/*
 * Checks that the Thrift struct GrantRule, mapping app to table to permissions, survives
 * serialization unchanged. A rule with one filled and one empty inner map goes through the binary
 * and tuple protocols and through Java serialization. A set but empty map must stay distinct from
 * an unset field. Reading must skip a field with an unknown id, or one whose type does not match.
 */
package com.xiaomi.infra.galaxy.sds.thrift;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import libthrift091.TDeserializer;
import libthrift091.TSerializer;
import libthrift091.protocol.TBinaryProtocol;
import libthrift091.protocol.TField;
import libthrift091.protocol.TProtocol;
import libthrift091.protocol.TStruct;
import libthrift091.protocol.TTupleProtocol;
import libthrift091.protocol.TType;
import libthrift091.transport.TMemoryBuffer;
import org.junit.jupiter.api.Test;

class GrantRuleTest {
  private static GrantRule rule() {
    GrantRule rule = new GrantRule();
    // app1 holds READ and WRITE on t1, while app2 is present with no tables, so an empty inner map
    // is carried too.
    rule.putToGrantRule("app1", Collections.singletonMap("t1", Arrays.asList(Permission.READ, Permission.WRITE)));
    rule.putToGrantRule("app2", new HashMap<String, List<Permission>>());
    return rule;
  }

  private static GrantRule roundTrip(GrantRule rule, libthrift091.protocol.TProtocolFactory factory) throws Exception {
    GrantRule back = new GrantRule();
    // Both sides use the same factory, so the bytes are read in the encoding they were written in.
    new TDeserializer(factory).deserialize(back, new TSerializer(factory).serialize(rule));
    return back;
  }

  @Test
  void roundTripsThroughStandardAndTupleSchemes() throws Exception {
    for (libthrift091.protocol.TProtocolFactory factory
        : Arrays.asList(new TBinaryProtocol.Factory(), new TTupleProtocol.Factory())) {
      assertEquals(rule(), roundTrip(rule(), factory));
      GrantRule unset = roundTrip(new GrantRule(), factory);
      assertFalse(unset.isSetGrantRule());
      GrantRule empty = roundTrip(new GrantRule(new HashMap<String, Map<String, List<Permission>>>()), factory);
      assertTrue(empty.isSetGrantRule());
      // An empty map comes back as set, so it stays unequal to a rule whose field was never set.
      assertNotEquals(unset, empty);
    }
  }

  @Test
  void roundTripsThroughJavaSerialization() throws Exception {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(rule());
    }
    Object back = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
    assertEquals(rule(), back);
    // Equal rules must hash equally after deserialization too.
    assertEquals(rule().hashCode(), back.hashCode());
  }

  @Test
  void standardReadSkipsUnknownFieldsAndFieldsOfAnotherType() throws Exception {
    TMemoryBuffer buffer = new TMemoryBuffer(64);
    TProtocol out = new TBinaryProtocol(buffer);
    out.writeStructBegin(new TStruct("GrantRule"));
    // Field 7, carrying a string, is expected to be skipped as unknown.
    out.writeFieldBegin(new TField("other", TType.STRING, (short) 7));
    out.writeString("ignored");
    out.writeFieldEnd();
    // Field 1 is written as an i32 instead of a map, so read is expected to skip it and leave
    // grantRule unset.
    out.writeFieldBegin(new TField("grantRule", TType.I32, (short) 1));
    out.writeI32(5);
    out.writeFieldEnd();
    out.writeFieldStop();
    out.writeStructEnd();
    GrantRule read = new GrantRule();
    // Reads from the same buffer that was written, consuming the bytes just written.
    read.read(new TBinaryProtocol(buffer));
    assertFalse(read.isSetGrantRule());
  }

}
