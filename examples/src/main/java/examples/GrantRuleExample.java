/*
 * Builds a GrantRule that maps each app id to a table and its list of permissions, with two apps.
 * It writes the rule with the compact and then the tuple protocol of the bundled Thrift library,
 * reads each byte array back into a fresh GrantRule, and prints the result and whether it equals
 * the original.
 */
package examples;

import java.util.Arrays;
import java.util.Collections;

import com.xiaomi.infra.galaxy.sds.thrift.GrantRule;
import com.xiaomi.infra.galaxy.sds.thrift.Permission;

import libthrift091.TDeserializer;
import libthrift091.TSerializer;
import libthrift091.protocol.TCompactProtocol;
import libthrift091.protocol.TTupleProtocol;

/** Builds a GrantRule with two keys, writes it with two protocols and reads each back. */
public class GrantRuleExample {
  public static void main(String[] args) throws Exception {
    GrantRule rule = new GrantRule();
    rule.putToGrantRule("app1", Collections.singletonMap("table1", Arrays.asList(Permission.READ, Permission.WRITE)));
    rule.putToGrantRule("app2", Collections.singletonMap("table2", Arrays.asList(Permission.READ)));
    System.out.println("original: " + rule);
    for (libthrift091.protocol.TProtocolFactory factory
        : Arrays.asList(new TCompactProtocol.Factory(), new TTupleProtocol.Factory())) {
      byte[] bytes = new TSerializer(factory).serialize(rule);
      GrantRule back = new GrantRule();
      new TDeserializer(factory).deserialize(back, bytes);
      // The factory is a nested class, so its enclosing class names the protocol, e.g.
      // "TCompactProtocol".
      System.out.println(factory.getClass().getEnclosingClass().getSimpleName() + ": " + back
          + " equals original: " + back.equals(rule));
    }
  }
}
