/*
 * Command-line driver for the encryption run. It parses the options, builds a bandwidth-limited
 * FDS client and walks the bucket listing. For each object not already AES256 it submits an
 * EncryptionTask to a fixed-size pool. The main thread throttles itself when the work queue is
 * nearly full, logs progress at most once a minute, and exits only when the shared processing
 * count returns to zero.
 */
package com.xiaomi.infra.galaxy.fds;

import com.xiaomi.infra.galaxy.fds.client.FDSClientConfiguration;
import com.xiaomi.infra.galaxy.fds.client.GalaxyFDSClient;
import com.xiaomi.infra.galaxy.fds.client.credential.BasicFDSCredential;
import com.xiaomi.infra.galaxy.fds.client.credential.GalaxyFDSCredential;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObjectSummary;

import java.io.PrintStream;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.kohsuke.args4j.CmdLineException;
import org.kohsuke.args4j.CmdLineParser;
import org.kohsuke.args4j.Option;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionToolMain {
  private static final Logger LOG = LoggerFactory.getLogger(EncryptionToolMain.class);

  private static final PrintStream err = System.err;
  private static final int DEFAULT_POOL_SIZE = 10;
  private static final int DEFAULT_QUEUE_SIZE = 1000;
  /**
   * Bytes per megabyte; the default bandwidth of 10 becomes 10 * 1048576 = 10485760 bytes.
   */
  private static final long MB = 1024 * 1024;

  private static BlockingQueue<Runnable> workQueue;
  private static ThreadPoolExecutor executor;
  /**
   * Passed to every task, so all threads update these same counters.
   */
  private static volatile Counter counter = new Counter();

  /**
   * Fields filled by args4j; options marked required make parseArgument throw a CmdLineException
   * when they are absent.
   */
  private static class MainOption {

    @Option(name="-e", usage="endpoint", required=true)
    private String endpoint = null;
    @Option(name="-ak", usage="access key", required=true)
    private String accessKey = null;
    @Option(name="-sk", usage="secret key", required=true)
    private String secretKey = null;
    @Option(name="-b", usage="bucket", required=true)
    private String bucket = null;

    @Option(name="-sm", usage="start marker, default null")
    private String startMarker = null;
    @Option(name="-em", usage="end marker, default null")
    private String endMarker = null;

    @Option(name="-bw", usage="band width <MB>, default 10MB")
    private int bandWidth = 10;

    @Option(name="-ps", usage="pool size, default 10")
    private int poolSize = DEFAULT_POOL_SIZE;
  }

  /**
   * Always ends the process with status -1, so no caller continues after calling it.
   */
  private static void printHelp(CmdLineParser parser, String errMsg) {
    if (errMsg != null) {
      err.println(errMsg);
    }
    parser.printUsage(err);
    err.println("Example: sh encryption-tool.sh -e endpoint -ak accessKey -sk secretKey -b bucket");
    System.exit(-1);
  }

  public static void main(String[] args) throws Exception {
    MainOption option = new MainOption();

    CmdLineParser parser = new CmdLineParser(option);
    parser.setUsageWidth(80);
    try {
      parser.parseArgument(args);
    } catch (CmdLineException e) {
      printHelp(parser, "Usage: ");
    }

    if (option.endpoint == null) {
      printHelp(parser, "Specify endpoint");
    }
    if (option.accessKey == null) {
      printHelp(parser, "Specify access key");
    }
    if (option.secretKey == null) {
      printHelp(parser, "Specify secret key");
    }
    if (option.bucket == null) {
      printHelp(parser, "Specify bucket");
    }

    // With core size equal to max size, tasks beyond the pool threads wait in this 1000-slot
    // queue. The executor's default policy rejects submissions once the queue is full, which is
    // why the loop below throttles itself.
    workQueue = new ArrayBlockingQueue<>(DEFAULT_QUEUE_SIZE);
    executor = new ThreadPoolExecutor(
        option.poolSize,
        option.poolSize,
        60,
        TimeUnit.SECONDS,
        workQueue);

    GalaxyFDSCredential credential = new BasicFDSCredential(option.accessKey, option.secretKey);
    FDSClientConfiguration fdsConfig =
        new FDSClientConfiguration(option.endpoint, true);
    fdsConfig.setMaxConnection(300);
    fdsConfig.enableCdnForDownload(false);
    fdsConfig.enableCdnForUpload(false);
    // The same limit applies in both directions, since each task downloads an object and then
    // uploads it again.
    fdsConfig.setDownloadBandwidth(option.bandWidth * MB);
    fdsConfig.setUploadBandwidth(option.bandWidth * MB);

    GalaxyFDSClient fdsClient = new GalaxyFDSClient(credential, fdsConfig);

    Iterator<FDSObjectSummary> iterator = new ObjectsListIterable.Builder()
        .withBucketName(option.bucket)
        .withClient(fdsClient)
        .withStartMarker(option.startMarker)
        .withEndMarker(option.endMarker)
        .build();

    // Starting at -1 makes the first pass print the status immediately.
    long lastPrintStatus = -1;
    while (iterator.hasNext()) {
      long currentTime = System.currentTimeMillis();
      // 60 * 1000 ms is one minute between status lines.
      if (currentTime - lastPrintStatus > 60 * 1000) {
        lastPrintStatus = currentTime;
        printEncryptionStatus();
      }
      // Each pass either sleeps until there is room or takes exactly one object and breaks, so
      // next is called only once per successful hasNext.
      while (true) {
        // Pauses at 990 queued tasks, leaving 10 slots spare; the main thread is the only
        // submitter, so this keeps submit away from a full queue.
        if (workQueue.size() >= DEFAULT_QUEUE_SIZE - 10) {
          Thread.sleep(3000);
          continue;
        }
        FDSObjectSummary objectSummary = iterator.next();
        // The listing is requested with metadata, so objects that are already encrypted are
        // skipped without a get.
        if (objectSummary.getMetadata().getSSEAlgorithm() != null &&
            objectSummary.getMetadata().getSSEAlgorithm().equals("AES256")) {
          // skip
          LOG.info("Skip encrypted object [" + objectSummary.getObjectName() + "]");
          counter.incSkipObjects();
          break;
        }
        executor.submit(new EncryptionTask(fdsClient, objectSummary, counter));
        LOG.info("Put object [" + objectSummary.getObjectName() + "] to queue and wait to encrypt");
        // Paired with the decrement in the task's finally block; the wait loop below relies on
        // this pairing.
        counter.incProcessingCounter();
        break;
      }
    }

    // Polls every 3 seconds until every submitted task has finished. The pool is never shut down,
    // so System.exit is what ends its threads.
    while (counter.getProcessingCounter() != 0) {
      Thread.sleep(3000);
    }
    printEncryptionStatus();
    LOG.info("Encryption Completed!!!");
    System.exit(0);
  }

  private static void printEncryptionStatus() {
    LOG.info("EncryptionStatus: " +
        "encryptedSuccessObjects=" + counter.getEncryptedObjects() + ", "  +
        "encryptedFailed=" + counter.getEncryptedFailed() + ", " +
        "skipObjects=" + counter.getSkipObjects());
  }
}
