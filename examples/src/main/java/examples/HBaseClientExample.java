package examples;

import com.xiaomi.infra.hbase.client.HBaseClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.util.Bytes;

/**
 * Puts rows with long values, gets one, scans with a limit, and prints the max and the unique
 * values of the column and the table pool's statistics. Argument: a configuration path (a file
 * or zk://host:port/path); without one the default resources are used.
 */
public class HBaseClientExample {
  public static void main(String[] args) throws Exception {
    HBaseClient client = args.length > 0 ? new HBaseClient(args[0]) : new HBaseClient();
    byte[] family = Bytes.toBytes("f");
    byte[] qualifier = Bytes.toBytes("count");
    List<Put> puts = new ArrayList<Put>();
    for (int i = 0; i < 10; i++) {
      long value = i % 4 * 10L;
      puts.add(new Put(Bytes.toBytes("row" + i)).add(family, qualifier, Bytes.toBytes(value)));
    }
    client.put("example", puts);

    Result row3 = client.get("example", new Get(Bytes.toBytes("row3")));
    System.out.println("get row3: " + Bytes.toLong(row3.getValue(family, qualifier)));
    for (Result r : client.scan("example", new Scan(Bytes.toBytes("row5")), 3)) {
      System.out.println("scan: " + Bytes.toString(r.getRow()) + " = "
          + Bytes.toLong(r.getValue(family, qualifier)));
    }
    Scan column = new Scan().addColumn(family, qualifier);
    System.out.println("max: " + client.max("example", column));
    System.out.println("unique: " + client.unique("example", column));
    System.out.println("pool: " + client.getHTablePoolStatistics("example"));
    client.close();
  }
}
