/*
 * Tests the bucket encryption tool end to end against a local FDSStandIn server that serves files
 * from a temporary directory. The tool runs in a child JVM, and each test checks its exit code,
 * its printed status and the objects afterwards. A third test runs one EncryptionTask directly on
 * an object absent from the bucket and checks the counts it leaves.
 */
package com.xiaomi.infra.galaxy.fds;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xiaomi.infra.galaxy.fds.client.FDSClientConfiguration;
import com.xiaomi.infra.galaxy.fds.client.GalaxyFDSClient;
import com.xiaomi.infra.galaxy.fds.client.credential.BasicFDSCredential;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObject;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObjectSummary;
import com.xiaomi.infra.galaxy.fds.server.FDSStandIn;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EncryptionToolMainTest {
  @TempDir
  Path dir;

  /**
   * Uses access key ak with the given secret; the third test passes a wrong secret to get a client
   * whose calls fail.
   */
  static GalaxyFDSClient client(FDSStandIn standIn, String secretKey) {
    return new GalaxyFDSClient(new BasicFDSCredential("ak", secretKey),
        new FDSClientConfiguration("http://127.0.0.1:" + standIn.getPort(), true));
  }

  /** Runs the tool in its own JVM, as it ends with System.exit; gives "exit N" and its output. */
  private String run(String args) throws Exception {
    // Starts the same Java binary with the test's class path, so the tool's main class and its
    // dependencies load in the child.
    List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin",
        "java").toString(), "-cp", System.getProperty("java.class.path"),
        EncryptionToolMain.class.getName()));
    // Arguments are split on single spaces, so no argument may contain a space.
    command.addAll(List.of(args.split(" ")));
    File log = Files.createTempFile(dir, "tool", ".log").toFile();
    // stderr is merged into stdout and both go to a log file, which is read once the process has
    // ended.
    Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    // A run longer than 60 seconds reports timeout instead of an exit code, and destroyForcibly
    // then kills it.
    String exit = process.waitFor(60, TimeUnit.SECONDS) ? "exit " + process.exitValue() : "timeout";
    process.destroyForcibly();
    return exit + "\n" + Files.readString(log.toPath());
  }

  @Test
  void encryptsBucketUpToEndMarkerThenTheRestKeepingContentAndMetadata() throws Exception {
    Files.writeString(dir.resolve("a.txt"), "alpha");
    // The properties file beside an object holds its metadata. Afterwards a.txt is expected to
    // lose cache-control but keep its meta and owner entries, while c.gz keeps its own
    // cache-control.
    Files.writeString(dir.resolve("a.txt.properties"), "content-type=text/plain\n"
        + "cache-control=max-age=86400\nx-xiaomi-meta-color=red\nx-xiaomi-owner-id=42\n");
    // An empty object, checked afterwards to be encrypted with zero bytes of content.
    Files.writeString(dir.resolve("b"), "");
    Files.writeString(dir.resolve("c.gz"), "gamma");
    Files.writeString(dir.resolve("c.gz.properties"), "content-encoding=gzip\ncache-control=no-cache");
    FDSStandIn standIn = FDSStandIn.start(0, "bkt", dir, "ak", "sk");
    try {
      String args = "-e http://127.0.0.1:" + standIn.getPort() + " -ak ak -sk sk -b bkt -bw 1";
      // With end marker c, a.txt and b are encrypted and c.gz is left out, since "c.gz" sorts
      // after "c".
      String first = run(args + " -em c");
      assertTrue(first.startsWith("exit 0\n") && first.contains(
          "EncryptionStatus: encryptedSuccessObjects=2, encryptedFailed=0, skipObjects=0"), first);
      // Without an end marker, the two objects already encrypted count as skipped and only c.gz is
      // encrypted.
      String second = run(args + " -ps 1");
      assertTrue(second.startsWith("exit 0\n") && second.contains(
          "EncryptionStatus: encryptedSuccessObjects=1, encryptedFailed=0, skipObjects=2"), second);

      GalaxyFDSClient client = client(standIn, "sk");
      FDSObject a = client.getObject("bkt", "a.txt");
      assertEquals("alpha", new String(a.getObjectContent().readAllBytes(), UTF_8));
      // The content-length meta entry records the plain size, 5 for "alpha", and the encryption
      // algorithm is AES256.
      assertEquals(Map.of("content-type", "text/plain", "x-xiaomi-meta-color", "red",
          "x-xiaomi-owner-id", "42", "x-xiaomi-meta-content-length", "5",
          "x-xiaomi-server-side-encryption", "AES256"), a.getObjectMetadata().getRawMetadata());
      assertEquals(Map.of("content-encoding", "gzip", "cache-control", "no-cache",
          "x-xiaomi-meta-content-length", "5", "x-xiaomi-server-side-encryption", "AES256"),
          client.getObjectMetadata("bkt", "c.gz").getRawMetadata());
      FDSObject b = client.getObject("bkt", "b");
      assertEquals(0, b.getObjectContent().readAllBytes().length);
      assertEquals("AES256", b.getObjectMetadata().getSSEAlgorithm());
    } finally {
      standIn.stop();
    }
  }

  @Test
  void refusesToRunWithoutBucket() throws Exception {
    String output = run("-e http://127.0.0.1:1 -ak ak -sk sk");
    // Without -b the tool exits with 255, and its usage text names the -b VAL option.
    assertTrue(output.startsWith("exit 255\n") && output.contains("-b VAL"), output);
  }

  @Test
  void taskCountsVanishedObjectAsSkippedAndRefusedOneAsFailed() throws Exception {
    FDSStandIn standIn = FDSStandIn.start(0, "bkt", dir, "ak", "sk");
    try {
      Counter counter = new Counter();
      FDSObjectSummary gone = new FDSObjectSummary("bkt", "gone", null);
      // run() is called directly, so each task finishes before the next line; with the right key
      // the absent object counts as skipped.
      new EncryptionTask(client(standIn, "sk"), gone, counter).run();
      new EncryptionTask(client(standIn, "wrong"), gone, counter).run();
      // The values are skipped, failed, encrypted and the processing counter, which is expected to
      // stand at -2 after the two runs.
      assertEquals(List.of(1L, 1L, 0L, -2L), List.of(counter.getSkipObjects(),
          counter.getEncryptedFailed(), counter.getEncryptedObjects(), counter.getProcessingCounter()));
    } finally {
      standIn.stop();
    }
  }
}
