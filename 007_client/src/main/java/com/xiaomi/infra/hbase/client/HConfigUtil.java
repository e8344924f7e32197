package com.xiaomi.infra.hbase.client;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooKeeper;

/**
 * Where a client's configuration comes from (a local file or a znode, zk://host:port/path), and
 * the full table names built from the cluster name.
 */
public class HConfigUtil {
  private static final Log LOG = LogFactory.getLog(HConfigUtil.class);
  public static final String ZK_PREFIX = "zk://";
  public static final String FILE_PREFIX = "file://";
  public static final String HBASE_URI_PREFIX = "hbase://";
  private static final int ZK_SESSION_TIMEOUT = 10000;

  private static volatile String clusterName;
  // one session per zk quorum, kept for the watches of traceConfigChangeFromZk
  private static final Map<String, ZooKeeper> zkClients = new HashMap<String, ZooKeeper>();

  public static void setClusterName(String name) {
    clusterName = name;
  }

  /**
   * "hbase://cluster/table" when a cluster name is set and the name has no such prefix yet;
   * otherwise the name as it is.
   */
  public static String constructFullTableName(String tableName) {
    if (clusterName == null || clusterName.isEmpty() || tableName.startsWith(HBASE_URI_PREFIX)) {
      return tableName;
    }
    return HBASE_URI_PREFIX + clusterName + "/" + tableName;
  }

  public static boolean isZkPath(String path) {
    return path != null && path.startsWith(ZK_PREFIX);
  }

  /** An existing file, named as a path or as file:///path. */
  public static boolean isLocalFile(String path) {
    if (path == null) {
      return false;
    }
    return new File(path.startsWith(FILE_PREFIX) ? path.substring(FILE_PREFIX.length()) : path)
        .isFile();
  }

  /** The bytes of the znode at zk://host:port/path. */
  public static byte[] loadConfigFromZK(String zkPath) throws Exception {
    return getZooKeeper(zkPath).getData(getZnode(zkPath), false, null);
  }

  /** Watches the znode and logs each change of it; clients built before keep what they loaded. */
  public static void traceConfigChangeFromZk(final String zkPath) throws Exception {
    getZooKeeper(zkPath).exists(getZnode(zkPath), new Watcher() {
      @Override
      public void process(WatchedEvent event) {
        if (event.getType() == Event.EventType.None) {
          return;
        }
        LOG.warn("hbase client config at " + zkPath + " changed: " + event.getType()
            + ", it takes effect for clients created from now on");
        try {
          traceConfigChangeFromZk(zkPath);
        } catch (Exception e) {
          LOG.warn("stop tracing config at " + zkPath, e);
        }
      }
    });
  }

  private static String getZnode(String zkPath) {
    String rest = zkPath.substring(ZK_PREFIX.length());
    int slash = rest.indexOf('/');
    if (slash < 0) {
      throw new IllegalArgumentException("no znode in zk path: " + zkPath);
    }
    return rest.substring(slash);
  }

  private static synchronized ZooKeeper getZooKeeper(String zkPath) throws Exception {
    String rest = zkPath.substring(ZK_PREFIX.length());
    String quorum = rest.substring(0, rest.indexOf('/') < 0 ? rest.length() : rest.indexOf('/'));
    ZooKeeper zk = zkClients.get(quorum);
    if (zk == null || !zk.getState().isAlive()) {
      zk = new ZooKeeper(quorum, ZK_SESSION_TIMEOUT, event -> { });
      zkClients.put(quorum, zk);
    }
    return zk;
  }
}
