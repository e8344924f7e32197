/*
 * Wraps HBase table access behind methods keyed by table name. Every method first normalizes the
 * name with HConfigUtil.constructFullTableName, then runs one HBase call and times it. Most data
 * methods borrow an HTableInterface from the shared HTablePool and hand it back in a finally
 * block. getScanner instead passes the borrowed table to the HClientScanner it returns.
 * getStartEndKeys and getRegionsInRange open and close their own HTable, and max and unique go
 * through HAggregationClient. Timed methods record a PerfCounter call count with latency, plus a
 * separate failure count, and log a warning when latency reaches the slow-access cutoff.
 */
package com.xiaomi.infra.hbase.client;

import com.xiaomi.common.perfcounter.PerfCounter;
import com.xiaomi.infra.hbase.client.tablepool.HTablePool;
import com.xiaomi.infra.hbase.client.tablepool.HTablePoolStatistics;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.HConstants;
import org.apache.hadoop.hbase.HRegionLocation;
import org.apache.hadoop.hbase.client.Condition;
import org.apache.hadoop.hbase.client.Delete;
import org.apache.hadoop.hbase.client.Get;
import org.apache.hadoop.hbase.client.HTable;
import org.apache.hadoop.hbase.client.HTableInterface;
import org.apache.hadoop.hbase.client.Increment;
import org.apache.hadoop.hbase.client.Mutation;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.client.ResultScanner;
import org.apache.hadoop.hbase.client.Row;
import org.apache.hadoop.hbase.client.RowMutations;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.client.coprocessor.Batch;
import org.apache.hadoop.hbase.client.coprocessor.EndPointClient;
import org.apache.hadoop.hbase.client.coprocessor.LongColumnInterpreter;
import org.apache.hadoop.hbase.coprocessor.ColumnInterpreter;
import org.apache.hadoop.hbase.coprocessor.MultiRowMutationProtocol;
import org.apache.hadoop.hbase.coprocessor.example.BulkDeleteResponse;
import org.apache.hadoop.hbase.filter.CompareFilter;
import org.apache.hadoop.hbase.ipc.CoprocessorProtocol;
import org.apache.hadoop.hbase.util.Pair;

/*
 * HBaseClient used for visiting hbase cluster.
 */
public class HBaseClient implements HBaseClientInterface {
  /**
   * Shared by all instances; used for the startup configuration dump and for slow-access warnings.
   */
  private static final Log LOG = LogFactory.getLog(HBaseClient.class);

  // hbase original configuration option
  public static final String HTABLE_POOL_MAX_SIZE = "hbase.client.tablepool.maxsize";
  /**
   * Read once in the constructor into scanCaching, the caching that scan(...) uses when the
   * caller's Scan has no positive caching of its own.
   */
  public static final String HBASE_CLIENT_SCANNER_CACHING = "hbase.client.scanner.caching";
  /**
   * Listed in HBASE_CLIENT_CONFIG_KEYS so its value appears in the configuration dump logged at
   * construction.
   */
  public static final String HBASE_IPC_CLIENT_CONNECTION_MAXIDELTIME =
      "hbase.ipc.client.connection.maxidletime";
  /**
   * Listed in HBASE_CLIENT_CONFIG_KEYS so its value appears in the configuration dump logged at
   * construction.
   */
  public static final String ZK_RECOVERY_RETRY = "zookeeper.recovery.retry";
  // extension configuration option
  public static final String HTABLE_AUTOFLUSH = "hbase.client.autoflush";
  /**
   * Its value is handed to HConfigUtil.setClusterName in the constructor; when the key is unset,
   * Configuration.get yields null and null is what is passed.
   */
  public static final String HBASE_CLUSTER_NAME = "hbase.cluster.name";
  /**
   * Threshold in milliseconds: any timed operation whose measured wall time is at or above it is
   * logged as a warning by logHBaseSlowAccess.
   */
  public static final String HBASE_SLOW_ACCESS_CUTOFF = "hbase.slow.access.cutoff";
  // IPC params
  public static final String HBASE_IPC_CLIENT_TPCNODELAY =
      "hbase.ipc.client.tcpnodelay";
  /**
   * Listed in HBASE_CLIENT_CONFIG_KEYS so its value appears in the configuration dump logged at
   * construction.
   */
  public static final String HBASE_IPC_CREATE_SOCKET_TIMEOUT =
      "ipc.socket.timeout";

  // hbase default configuration
  public static final int DEFAULT_HATBLE_POOL_MAX_SIZE = 10;
  /**
   * With this default a call measured at 300 ms or more is logged, while one at 299 ms is not.
   */
  public static final int DEFAULT_HBASE_SLOW_ACCESS_CUTOFF = 300;

  // hybrid keys for hbase
  public static final String[] HBASE_CLIENT_CONFIG_KEYS = {
      "hbase.client.ipc.pool.size", HConstants.HBASE_RPC_TIMEOUT_KEY,
      "hbase.client.operation.timeout",
      HConstants.HBASE_CLIENT_RETRIES_NUMBER, HConstants.HBASE_CLIENT_PREFETCH_LIMIT,
      HBASE_CLIENT_SCANNER_CACHING,
      HBASE_IPC_CLIENT_CONNECTION_MAXIDELTIME, "zookeeper.session.timeout",
      ZK_RECOVERY_RETRY, HTABLE_POOL_MAX_SIZE, "hbase.zookeeper.quorum",
      "hbase.zookeeper.property.clientPort", HBASE_CLUSTER_NAME, HTABLE_AUTOFLUSH,
      HBASE_SLOW_ACCESS_CUTOFF, HBASE_IPC_CLIENT_TPCNODELAY, HBASE_IPC_CREATE_SOCKET_TIMEOUT
  };

  // meta data
  private final Configuration config;
  /**
   * Used by most data methods and by EndpointInvocationHandler; a borrowed table goes back in a
   * finally block, except on getScanner's success path, where the scanner keeps it.
   */
  private final HTablePool hTablePool;
  /**
   * Upper bound handed to HTablePool and copied into HTablePoolStatistics; defaults to 10 when the
   * key is unset.
   */
  private final int maxPooledHTableCount;
  /**
   * Built with this client in the constructor; max and unique delegate to it.
   */
  private final HAggregationClient aggregationClient;

  // client-side option
  private final boolean autoFlush;
  /**
   * Compared with each measured latency in logHBaseSlowAccess.
   */
  private final int slowAccessCutoff;
  /**
   * Caching used by scan(...) only when the caller's Scan reports caching of zero or less.
   */
  private final int scanCaching;

  /**
   * Contruct a HBaseClient using default resource file. The resource file load order is as
   * bellows: 1. content in hbase-defualt.xml. 2. content in hbase-site.xml.
   * @throws HException
   */
  public HBaseClient() throws HException {
    // HBaseConfiguration.create loads the default and site resources from the classpath; all setup
    // then happens in the Configuration constructor.
    this(HBaseConfiguration.create());
  }

  /**
   * Construct a HBaseClient using user-defined resource-file. The parameter is used to describe a
   * location of hbase configuration file which is an xml. The configuration could be located in
   * loacal disk or zk.
   * @param configPath
   * @throws HException
   */
  public HBaseClient(String configPath) throws HException {
    // loadConfiguration runs before delegation, so a malformed path throws HException before any
    // pool is built.
    this(loadConfiguration(configPath));
  }

  /**
   * Construct a HbaseClient using a given Configuration object. User can provide a self-defined
   * configuration to the HBaseClient.
   * @param config
   * @throws HException
   */
  public HBaseClient(Configuration config) throws HException {
    // Kept by reference, so getConfiguration hands back this same object and later changes to it
    // are visible through that getter.
    this.config = config;

    // Runs before any option is read or the pool is created; it may pass null when the
    // cluster-name key is absent.
    HConfigUtil.setClusterName(config.get(HBASE_CLUSTER_NAME));

    // get client-side configuration items
    maxPooledHTableCount =
        this.config.getInt(HTABLE_POOL_MAX_SIZE, DEFAULT_HATBLE_POOL_MAX_SIZE);
    // Defaults to true; it is applied to the borrowed table before writes in put, mutateRow, the
    // checkAndPut variants, checkNullAndPut and batch, but not in delete, increment or
    // checkAndDelete.
    autoFlush = this.config.getBoolean(HTABLE_AUTOFLUSH, true);
    // Defaults to 300 when the key is unset.
    slowAccessCutoff =
        this.config.getInt(HBASE_SLOW_ACCESS_CUTOFF, DEFAULT_HBASE_SLOW_ACCESS_CUTOFF);
    // Defaults to 1 when the key is unset; see scan(String, Scan, int) for how it combines with
    // the caller's Scan.
    scanCaching = this.config.getInt(HBASE_CLIENT_SCANNER_CACHING, 1);

    // init HTablePool after client side params set
    hTablePool = new HTablePool(this.config, maxPooledHTableCount);
    // This is a static field, so with several clients in one process it holds the size from the
    // most recently constructed one.
    HTablePoolStatistics.maxPooledHTableCount = maxPooledHTableCount;

    // Receives this before the constructor ends; every field except aggregationClient itself is
    // already assigned at this point.
    aggregationClient = new HAggregationClient(this);

    // Logs every key in HBASE_CLIENT_CONFIG_KEYS once per constructed client.
    LOG.info(getConfigurationString());
  }

  @Override
  public Configuration getConfiguration() {
    // Returns the object given to or built by the constructor, not a copy.
    return config;
  }

  /**
   * Builds a header plus one key=value line per entry of HBASE_CLIENT_CONFIG_KEYS. A key with no
   * value prints as, for example, "ipc.socket.timeout=null", because Configuration.get returns
   * null for missing keys.
   */
  public String getConfigurationString() {
    String configurationString = "HBaseClient Configuration:\n";
    // With no configuration, only the header line is returned.
    if (config == null) {
      return configurationString;
    }

    for (int i = 0; i < HBASE_CLIENT_CONFIG_KEYS.length; ++i) {
      configurationString += (HBASE_CLIENT_CONFIG_KEYS[i] + "=" +
          config.get(HBASE_CLIENT_CONFIG_KEYS[i]) + "\n");
    }
    return configurationString;
  }

  /*
   * load configuration from file/zk
   */
  public static Configuration loadConfiguration(String configPath) throws HException {
    // The result starts from HBaseConfiguration.create, so the given XML is layered over the
    // default and site resources: keys it defines override them, and every other key keeps its
    // default.
    try {
      Configuration configInPath = HBaseConfiguration.create();
      // For a ZooKeeper path, the XML bytes are fetched now and wrapped in an in-memory stream;
      // traceConfigChangeFromZk is then called with the same path.
      if (HConfigUtil.isZkPath(configPath)) {
        configInPath.addResource(new ByteArrayInputStream(HConfigUtil
            .loadConfigFromZK(configPath)));
        HConfigUtil.traceConfigChangeFromZk(configPath);
      } else if (HConfigUtil.isLocalFile(configPath)) {
        // A local file is added as a Hadoop Path resource.
        configInPath.addResource(new Path(configPath));
      } else {
        // Paths that are neither ZooKeeper nor local-file form are rejected, and the message
        // carries the actual path.
        throw new HException(
            "configPath format error, be local file format, file://var/.. or zk path format: " +
                "zk://host:port/path, actual=" + configPath);
      }
      return configInPath;
    } catch (Throwable e) {
      // Anything thrown above, including runtime errors, ends as an HException. One already raised
      // as HException is rethrown as is instead of being wrapped a second time.
      if (e instanceof HException) {
        throw (HException) e;
      }
      throw new HException(e);
    }
  }

  /**
   * parse the table name, get rid of the hbase URI prefix and replace separators with '-'
   *
   * @param tableName origin table name
   * @return fixed table name for perfcounter
   */
  public static String parsePerfcountTableName(String tableName) {
    if (!tableName.startsWith("hbase://")) {
      return tableName;
    }

    tableName = tableName.substring("hbase://".length());

    // Only one trailing slash is removed, so "a//" becomes "a/" and then "a-".
    if (tableName.endsWith("/")) {
      tableName = tableName.substring(0, tableName.length() - 1);
    }

    // The regex "/" matches only a literal slash, so every slash becomes a dash.
    tableName = tableName.replaceAll("/", "-");
    tableName = tableName.replace(":", "-");

    return tableName;
  }

  /**
   * Root segment shared by every metric name built below.
   */
  public static final String HBASE_PERFCOUNT_PRFEIX = "hbase/";

  /**
   * construct metric name of method call num and method cost
   *
   * @param tableName table name
   * @param methodName method name
   * @return metric name of method call num
   */
  public static String constructMethodCallPerfcountName(String tableName, String methodName) {
    return HBASE_PERFCOUNT_PRFEIX + parsePerfcountTableName(tableName) + "/" + methodName;
  }

  /**
   * construct metric name of method fail num
   *
   * @param tableName table name
   * @param methodName method name
   * @return metric name of method fail num
   */
  public static String constructMethodFailPerfcountName(String tableName, String methodName) {
    // Example: "hbase/c1-t/get" becomes "hbase/c1-t/get_fail", so the failure counter sits next to
    // the call counter.
    return constructMethodCallPerfcountName(tableName, methodName) + "_fail";
  }

  /**
   * log op whose cost exceeds slowAccessCutoff
   *
   * @param methodName method name
   * @param timeConsume time cost of op
   */
  public void logHBaseSlowAccess(String methodName, long timeConsume) {
    // The comparison uses >=, so a latency exactly equal to the cutoff is also logged.
    if (timeConsume >= slowAccessCutoff) {
      LOG.warn("hbase slow access, method=" + methodName + ", timeconsume=" + timeConsume);
    }
  }

  @Override
  public Result get(String tableName, Get get) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    // The clock starts before the pool is asked for a table, so time spent waiting on the pool
    // counts toward the recorded latency.
    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      return hTable.get(get);
    } catch (Throwable e) {
      // Failures bump the _fail counter here, and the finally block below still records the call
      // counter. A failed call therefore increments both counters.
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "get"), 1);
      throw new HException(e);
    } finally {
      try {
        // Runs on success and on failure. If getTable threw, hTable is still null, and that null
        // is what is passed back.
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        // An exception from returning the table surfaces as HException; the inner finally still
        // records timing either way.
        throw new HException(e);
      } finally {
        // Latency covers borrowing, the call and the return of the table; it is counted under the
        // call metric and checked against the slow cutoff.
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "get"), 1, consumeInMs);
        logHBaseSlowAccess("Get", consumeInMs);
      }
    }
  }

  /**
   * Same borrow, call, return and metrics sequence as the single get, with counters named
   * "batch-get".
   */
  @Override
  public Result[] get(String tableName, List<Get> gets) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      return hTable.get(gets);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "batch-get"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "batch-get"), 1, consumeInMs);
        logHBaseSlowAccess("batch-get", consumeInMs);
      }
    }
  }

  @Override
  public Result[] parallelGet(String tableName, List<Get> gets) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    // One local holds the name, so the call counter, the failure counter and the log entry all use
    // "parallel-get".
    String methodName = "parallel-get";

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      return hTable.parallelGet(gets);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, methodName), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, methodName), 1, consumeInMs);
        logHBaseSlowAccess(methodName, consumeInMs);
      }
    }
  }

  @Override
  public void put(String tableName, Put put) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      // Set on every borrowed table before writing, so the configured value applies whatever state
      // the pooled instance was left in. With false, HBase may buffer the put on the client
      // instead of sending it at once.
      hTable.setAutoFlush(autoFlush);
      hTable.put(put);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "put"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "put"), 1, consumeInMs);
        logHBaseSlowAccess("put", consumeInMs);
      }
    }
  }

  /**
   * Atomic multi-mutation of a single row; it follows the same pattern as put, including the
   * autoFlush setting.
   */
  @Override
  public void mutateRow(String tableName, RowMutations rm) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      hTable.setAutoFlush(autoFlush);
      hTable.mutateRow(rm);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "mutateRow"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "mutateRow"), 1, consumeInMs);
        logHBaseSlowAccess("mutateRow", consumeInMs);
      }
    }
  }

  /**
   * Does not set autoFlush on the borrowed table before deleting.
   */
  @Override
  public void delete(String tableName, Delete delete) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      hTable.delete(delete);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "delete"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "delete"), 1, consumeInMs);
        logHBaseSlowAccess("delete", consumeInMs);
      }
    }
  }

  /**
   * Batch form of delete, with counters named "batch-delete".
   */
  @Override
  public void delete(String tableName, List<Delete> deletes) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      hTable.delete(deletes);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "batch-delete"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "batch-delete"), 1,
            consumeInMs);
        logHBaseSlowAccess("batch-delete", consumeInMs);
      }
    }
  }

  @Override
  public Long max(String tableName, Scan scan) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    // A new interpreter for each call; it reads the scanned cell values as long.
    ColumnInterpreter<Long, Long> ci = new LongColumnInterpreter();
    try {
      // No pooled table is borrowed here; HAggregationClient performs the whole aggregation. That
      // is why the finally block only records metrics.
      return aggregationClient.max(tableName, ci, scan);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "max"), 1);
      throw new HException("max method of AggregationClient fail", e);
    } finally {
      long consumeInMs = System.currentTimeMillis() - startTime;
      PerfCounter.count(constructMethodCallPerfcountName(tableName, "max"), 1, consumeInMs);
      logHBaseSlowAccess("max", consumeInMs);
    }
  }

  @Override
  public Set<Long> unique(String tableName, Scan scan) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    // A new interpreter for each call; it reads the scanned cell values as long.
    ColumnInterpreter<Long, Long> ci = new LongColumnInterpreter();
    try {
      // Returns the set of distinct values that HAggregationClient gathers for the scan, with
      // failures wrapped in a descriptive HException.
      return aggregationClient.unique(tableName, ci, scan);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "unique"), 1);
      throw new HException("unique method of AggregationClient fail", e);
    } finally {
      long consumeInMs = System.currentTimeMillis() - startTime;
      PerfCounter.count(constructMethodCallPerfcountName(tableName, "unique"), 1, consumeInMs);
      logHBaseSlowAccess("unique", consumeInMs);
    }
  }

  @Override
  public List<Result> scan(String tableName, Scan scan) throws HException {
    // With Integer.MAX_VALUE as the limit, the caching clamp below never applies, and in practice
    // the loop ends only when the scanner is exhausted.
    return scan(tableName, scan, Integer.MAX_VALUE);
  }

  @Override
  public List<Result> scan(String tableName, Scan scan, int limit) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    List<Result> results = new ArrayList<Result>();
    HTableInterface hTable = null;
    ResultScanner scanner = null;
    try {
      hTable = hTablePool.getTable(tableName);
      // set scanner caching value
      int userSetCaching = scan.getCaching() <= 0 ? scanCaching : scan.getCaching();
      if (userSetCaching > limit) {
        scan.setCaching(limit);
      }
      scanner = hTable.getScanner(scan);
      Result result = null;
      // Results are collected into memory until the scanner is exhausted or the limit is reached.
      while ((result = scanner.next()) != null) {
        results.add(result);
        // Equality check after each add. With limit 0 or below it never matches, so every row is
        // read.
        if (results.size() == limit) {
          break;
        }
      }
      return results;
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "scan"), 1);
      throw new HException(e);
    } finally {
      try {
        // The scanner is closed before its table goes back to the pool, so the table is not handed
        // to another caller while this scanner is still open.
        if (scanner != null) {
          scanner.close();
        }
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "scan"), 1, consumeInMs);
        logHBaseSlowAccess("scan", consumeInMs);
      }
    }
  }

  @Override
  public HClientScanner getScanner(String tableName, Scan scan) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    // Borrowed outside the try, so a failure here skips the failure counter, the timing and the
    // return step below.
    HTableInterface hTable = hTablePool.getTable(tableName);
    HClientScanner scanner = null;
    try {
      // On success the scanner receives both the table and the pool, and the table is not returned
      // here.
      scanner = new HClientScanner(
          hTable.getConfiguration(), scan, hTable.getTableName(), hTable, hTablePool);
      return scanner;
    } catch (IOException e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "getScanner"), 1);
      throw new HException(e);
    } finally {
      try {
        // A null scanner means construction did not finish; only then is the table returned here.
        if (scanner == null) {
          hTablePool.returnTable(hTable);
        }
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "getScanner"), 1, consumeInMs);
        logHBaseSlowAccess("getScanner", consumeInMs);
      }
    }
  }

  /**
   * The callable runs against each region between startKey and endKey, and the callback receives
   * the results; the pooled table is returned once coprocessorExec completes or fails.
   */
  @Override
  public <T extends CoprocessorProtocol, R> void coprocessorExec(String tableName,
      Class<T> protocol, byte[] startKey, byte[] endKey, Batch.Call<T, R> callable,
      Batch.Callback<R> callback) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      hTable.coprocessorExec(protocol, startKey, endKey, callable, callback);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "coprocessorExec"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "coprocessorExec"), 1,
            consumeInMs);
        logHBaseSlowAccess("coprocessorExec", consumeInMs);
      }
    }
  }

  /**
   * Inner class that uses the enclosing client's pool and metric helpers. Each method call on the
   * proxy borrows a table, builds an endpoint proxy for row, calls the same method on it, and
   * returns the table.
   */
  public class EndpointInvocationHandler<T extends CoprocessorProtocol> implements
      InvocationHandler {
    /**
     * The protocol interface that is proxied; passed unchanged to coprocessorProxy on each call.
     */
    Class<T> protocol;
    /**
     * Already normalized by coprocessorProxy, so it is used directly with the pool and as the
     * metric name.
     */
    String tableName;
    /**
     * Row key that selects the region whose endpoint receives each call.
     */
    byte[] row;

    public EndpointInvocationHandler(Class<T> protocol, String tableName, byte[] row) {
      this.protocol = protocol;
      this.tableName = tableName;
      this.row = row;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      long startTime = System.currentTimeMillis();
      HTableInterface hTable = null;
      try {
        hTable = hTablePool.getTable(tableName);
        // A fresh endpoint proxy for each invocation; the HBase proxy it comes from is not kept
        // between calls.
        T target = hTable.coprocessorProxy(protocol, row);
        // Exceptions thrown by the endpoint method arrive wrapped in InvocationTargetException,
        // and the catch below wraps that into HException.
        return method.invoke(target, args);
      } catch (Throwable e) {
        // Metric names use the invoked method's name, e.g. "hbase/<table>/<method>_fail".
        PerfCounter.count(constructMethodFailPerfcountName(tableName,
            method.getName()), 1);
        throw new HException(e);
      } finally {
        try {
          hTablePool.returnTable(hTable);
        } catch (Throwable e) {
          throw new HException(e);
        } finally {
          long consumeInMs = System.currentTimeMillis() - startTime;
          PerfCounter.count(
              constructMethodCallPerfcountName(tableName, method.getName()), 1,
              consumeInMs);
          logHBaseSlowAccess(method.getName(), consumeInMs);
        }
      }
    }
  }

  @Override
  @SuppressWarnings("unchecked")
  public <T extends CoprocessorProtocol> T coprocessorProxy(String tableName, Class<T> protocol,
      byte[] row) {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    // Creating the proxy makes no remote call and records no metrics; borrowing, timing and
    // failure counting happen per method call in EndpointInvocationHandler.invoke.
    return (T) Proxy.newProxyInstance(this.getClass().getClassLoader(),
        new Class[] { protocol }, new EndpointInvocationHandler<T>(protocol, tableName, row));
  }

  @Override
  public Pair<byte[][], byte[][]> getStartEndKeys(String tableName) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTable hTable = null;
    try {
      // A new HTable is opened for each call instead of borrowing from the pool, and it is closed
      // in the finally block.
      hTable = new HTable(config, tableName);
      return hTable.getStartEndKeys();
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "getStartEndKeys"), 1);
      throw new HException(e);
    } finally {
      try {
        // hTable stays null if the HTable constructor threw, so close is skipped.
        if (hTable != null) {
          hTable.close();
        }
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "getStartEndKeys"), 1,
            consumeInMs);
        logHBaseSlowAccess("getStartEndKeys", consumeInMs);
      }
    }
  }

  @Override
  public List<HRegionLocation> getRegionsInRange(String tableName,
      byte[] startKey, byte[] endKey) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTable hTable = null;
    try {
      // A new HTable is opened for each call instead of borrowing from the pool. Its region lookup
      // covers startKey through endKey.
      hTable = new HTable(config, tableName);
      return hTable.getRegionsInRange(startKey, endKey);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "getRegionsInRange"), 1);
      throw new HException(e);
    } finally {
      try {
        // hTable stays null if the HTable constructor threw, so close is skipped.
        if (hTable != null) {
          hTable.close();
        }
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "getRegionsInRange"), 1,
            consumeInMs);
        logHBaseSlowAccess("getRegionsInRange", consumeInMs);
      }
    }
  }

  @Override
  public void close() throws HException {
    if (hTablePool != null) {
      try {
        // Closes the table pool and wraps any failure as HException.
        hTablePool.close();
      } catch (Throwable e) {
        throw new HException(e);
      }
    }
  }

  @Override
  public HTablePoolStatistics getHTablePoolStatistics(String tableName) {
    // Normalized the same way as in the operation methods, so the lookup key matches the name the
    // pool saw when tables were borrowed.
    tableName = HConfigUtil.constructFullTableName(tableName);
    return hTablePool.getStatistics(tableName);
  }

  @Override
  public boolean checkAndPut(
      String tableName, byte[] row, byte[] family, byte[] qualifier,
      CompareFilter.CompareOp compareOp, byte[] value, Put put) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      hTable.setAutoFlush(autoFlush);
      // A null qualifier becomes an empty byte array, so the check addresses the column with an
      // empty qualifier.
      byte[] checkedQualifier = (qualifier != null ? qualifier : new byte[0]);
      return hTable.checkAndPut(row, family, checkedQualifier, compareOp, value, put);
    } catch (Throwable e) {
      // Counted as "checkAndPutWithOperator", separate from the equality-only overload's
      // "checkAndPut".
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "checkAndPutWithOperator"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "checkAndPutWithOperator"), 1,
            consumeInMs);
        logHBaseSlowAccess("checkAndPutWithOperator", consumeInMs);
      }
    }
  }

  @Override
  public boolean checkAndPut(String tableName, byte[] row, byte[] family, byte[] qualifier,
      byte[] value, Put put) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      hTable.setAutoFlush(autoFlush);
      // A null qualifier becomes an empty byte array, so the check addresses the column with an
      // empty qualifier.
      byte[] checkedQualifier = (qualifier != null ? qualifier : new byte[0]);
      // Equality check: the put is applied only if the stored value matches value, and the boolean
      // says whether it was applied.
      return hTable.checkAndPut(row, family, checkedQualifier, value, put);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "checkAndPut"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "checkAndPut"), 1,
            consumeInMs);
        logHBaseSlowAccess("checkAndPut", consumeInMs);
      }
    }
  }

  @Override
  public boolean checkNullAndPut(
      String tableName, byte[] row, byte[] family, byte[] qualifier,
      CompareFilter.CompareOp compareOp, byte[] value, Put put) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      hTable.setAutoFlush(autoFlush);
      byte[] checkedQualifier = (qualifier != null ? qualifier : new byte[0]);
      // A null expected value makes HBase apply the put only if the cell does not exist. If that
      // succeeds, true is returned without the second check.
      if (hTable.checkAndPut(row, family, checkedQualifier, null, put)) {
        return true;
      } else {
        // The cell exists, so a second, separate checkAndPut compares it with value under
        // compareOp. Example: with the cell absent, the first call writes; with the cell present,
        // this call decides the result.
        return hTable.checkAndPut(row, family, checkedQualifier,
            compareOp, value, put);
      }
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "checkNullAndPut"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "checkNullAndPut"), 1,
            consumeInMs);
        logHBaseSlowAccess("checkNullAndPut", consumeInMs);
      }
    }
  }

  @Override
  public boolean checkAndDelete(String tableName, byte[] row, byte[] family, byte[] qualifier,
      byte[] value, Delete delete) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      // Unlike the put variants, the qualifier is passed as given, with no empty-array
      // substitution.
      return hTable.checkAndDelete(row, family, qualifier, value, delete);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "checkAndDelete"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "checkAndDelete"), 1,
            consumeInMs);
        logHBaseSlowAccess("checkAndDelete", consumeInMs);
      }
    }
  }

  @Override
  public boolean checkAndDelete(String tableName, byte[] row, byte[] family, byte[] qualifier,
      CompareFilter.CompareOp compareOp, byte[] value, Delete delete) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      // Uses the same counter names as the other checkAndDelete overload, so both feed the same
      // metrics.
      return hTable.checkAndDelete(row, family, qualifier, compareOp, value, delete);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "checkAndDelete"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "checkAndDelete"), 1,
            consumeInMs);
        logHBaseSlowAccess("checkAndDelete", consumeInMs);
      }
    }
  }

  @Override
  public void put(String tableName, List<Put> puts) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      // Applied before the list put; with autoFlush false, HBase may keep these puts in the client
      // write buffer.
      hTable.setAutoFlush(autoFlush);
      hTable.put(puts);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "batch-put"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "batch-put"), 1,
            consumeInMs);
        logHBaseSlowAccess("batch-put", consumeInMs);
      }
    }
  }

  @Override
  public Object[] batch(String tableName, List<? extends Row> actions) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      hTable.setAutoFlush(autoFlush);
      // The returned array has one slot per action, and a null slot marks an action without a
      // result.
      Object[] results = hTable.batch(actions);
      for (Object object : results) {
        // A single null slot fails the whole call, and actions that did succeed are not undone
        // here. The HException raised here is caught just below, counted as a failure, and wrapped
        // once more.
        if (object == null) {
          throw new HException("One Action failed");
        }
      }
      return results;
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "batch"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "batch"), 1,
            consumeInMs);
        logHBaseSlowAccess("batch", consumeInMs);
      }
    }
  }

  @Override
  public BulkDeleteResponse bulkDelete(
      String tableName, Scan scan, byte deleteType, Long timestamp, int rowBatchSize)
      throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    // A new EndPointClient for each call. It receives the pooled table together with scan,
    // deleteType, timestamp and rowBatchSize unchanged.
    EndPointClient client = new EndPointClient();
    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      return client.delete(hTable, scan, deleteType, timestamp, rowBatchSize);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "bulk-delete"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "bulk-delete"), 1,
            consumeInMs);
        logHBaseSlowAccess("bulk-delete", consumeInMs);
      }
    }
  }

  @Override
  public Result increment(String tableName, Increment increment) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      // Returns the Result that HTableInterface.increment gives, with the same pool and metrics
      // handling as the other single-row calls.
      return hTable.increment(increment);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "increment"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "increment"), 1,
            consumeInMs);
        logHBaseSlowAccess("increment", consumeInMs);
      }
    }
  }

  @Override
  public long incrementColumnValue(
      String tableName, byte[] row, byte[] family, byte[] qualifier, long amount)
          throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      hTable = hTablePool.getTable(tableName);
      // A null qualifier becomes an empty byte array before the increment, as in the checkAndPut
      // variants.
      byte[] checkedQualifier = (qualifier != null ? qualifier : new byte[0]);
      // Returns the column's new value after adding amount.
      return hTable.incrementColumnValue(row, family, checkedQualifier, amount);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "incrementColumnValue"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "incrementColumnValue"), 1,
            consumeInMs);
        logHBaseSlowAccess("incrementColumnValue", consumeInMs);
      }
    }
  }

  @Override
  public List<Condition> mutateRowsWithConditions(String tableName, List<Mutation> mutations,
      List<Condition> conditions) throws HException {
    // construct full-table name
    tableName = HConfigUtil.constructFullTableName(tableName);

    long startTime = System.currentTimeMillis();
    HTableInterface hTable = null;
    try {
      // mutations.get(0) below throws for an empty list. That error is caught, counted as a
      // failure and wrapped in HException.
      hTable = hTablePool.getTable(tableName);
      // the first mutation's row selects the region whose endpoint is called
      MultiRowMutationProtocol p =
          hTable.coprocessorProxy(MultiRowMutationProtocol.class, mutations.get(0)
              .getRow());
      // Sends all mutations and conditions in one endpoint call; the returned list comes from that
      // call.
      return p.mutateRowsWithConditions(mutations, conditions);
    } catch (Throwable e) {
      PerfCounter.count(constructMethodFailPerfcountName(tableName, "mutate-rows-with-conditions"), 1);
      throw new HException(e);
    } finally {
      try {
        hTablePool.returnTable(hTable);
      } catch (Throwable e) {
        throw new HException(e);
      } finally {
        long consumeInMs = System.currentTimeMillis() - startTime;
        PerfCounter.count(constructMethodCallPerfcountName(tableName, "mutate-rows-with-conditions"), 1,
            consumeInMs);
        logHBaseSlowAccess("mutate-rows-with-conditions", consumeInMs);
      }
    }
  }
}
