/*
 * Checks that ObjectsListIterable pages through a bucket of 250 empty objects, k000 to k249. It
 * should yield in order only the names after the start marker and before the end marker, then
 * throw on next. A missing bucket should yield nothing.
 */
package com.xiaomi.infra.galaxy.fds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.xiaomi.infra.galaxy.fds.server.FDSStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;
import org.junit.jupiter.api.io.TempDir;

class ObjectsListIterableTest {
  @Test
  @Timeout(value = 30, threadMode = ThreadMode.SEPARATE_THREAD)
  void listsPagesAfterStartMarkerAndBeforeEndMarker(@TempDir Path dir) throws Exception {
    for (int i = 0; i < 250; i++) {
      Files.writeString(dir.resolve(String.format("k%03d", i)), "");
    }
    FDSStandIn standIn = FDSStandIn.start(0, "bkt", dir, "ak", "sk");
    try {
      ObjectsListIterable iterator = new ObjectsListIterable.Builder()
          .withClient(EncryptionToolMainTest.client(standIn, "sk")).withBucketName("bkt")
          .withStartMarker("k009").withEndMarker("k240").build();
      List<String> names = new ArrayList<>();
      iterator.forEachRemaining(summary -> names.add(summary.getObjectName()));
      // Both markers are excluded: start k009 and end k240 leave k010 through k239, 230 names.
      assertEquals(IntStream.range(10, 240).mapToObj(i -> String.format("k%03d", i)).toList(), names);
      assertThrows(NoSuchElementException.class, iterator::next);
      // For a bucket that does not exist, the iterator is expected to report no elements rather
      // than throw.
      assertFalse(new ObjectsListIterable.Builder().withClient(EncryptionToolMainTest.client(standIn,
          "sk")).withBucketName("missing").build().hasNext());
    } finally {
      standIn.stop();
    }
  }
}
