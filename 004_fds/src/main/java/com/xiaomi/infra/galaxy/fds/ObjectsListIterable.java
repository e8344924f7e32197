/*
 * Lazy iterator over a bucket's object summaries. It lists pages of up to 100 entries with
 * metadata and stops before the first name that is not below endMarker. hasNext does all the
 * fetching: it serves from the current page, otherwise asks for the next page using the stored
 * marker, advances the marker or marks the listing finished, then checks again. next calls hasNext
 * itself, so callers need not call hasNext first; close does nothing.
 */
package com.xiaomi.infra.galaxy.fds;

import com.xiaomi.infra.galaxy.fds.client.GalaxyFDSClient;
import com.xiaomi.infra.galaxy.fds.client.exception.GalaxyFDSClientException;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObjectListing;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObjectSummary;

import java.io.Closeable;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

public class ObjectsListIterable implements Iterator<FDSObjectSummary>, Closeable {

  GalaxyFDSClient client;
  String bucketName;
  List<FDSObjectSummary> summaryList;
  private final String endMarker;
  private String startMarker;
  private boolean finished = false;
  private int pos = 0;

  /**
   * The start marker is prefixed with the bucket, so bucket "b" and start "x" become "b/x". The
   * end marker is kept raw and compared against object names.
   */
  public ObjectsListIterable(GalaxyFDSClient client, String bucketName, String startMarker, String endMarker) {
    this.client = client;
    this.bucketName = bucketName;
    //if start marker not specified, FDS server will start from bucket
    if (startMarker != null && !startMarker.isEmpty()) {
      this.startMarker = bucketName + "/" + startMarker;
    }
    this.endMarker = endMarker;
  }

  public static class Builder {
    private GalaxyFDSClient client;
    private String bucketName;
    private String startMarker;
    private String endMarker;

    public Builder() {
    }

    public Builder withClient(GalaxyFDSClient client) {
      this.client = client;
      return this;
    }

    public Builder withBucketName(String bucketName) {
      this.bucketName = bucketName;
      return this;
    }

    public Builder withStartMarker(String startMarker) {
      this.startMarker = startMarker;
      return this;
    }

    public Builder withEndMarker(String endMarker) {
      this.endMarker = endMarker;
      return this;
    }

    public ObjectsListIterable build() {
      return new ObjectsListIterable(client, bucketName, startMarker, endMarker);
    }
  }

  @Override
  public boolean hasNext() {
    if (summaryList != null && pos < summaryList.size()) {
      // Plain String comparison with an exclusive end. For endMarker "m", "lz" passes but "m" and
      // "n" stop the iteration. Because pos does not move, every later call also returns false.
      return endMarker == null ||
          summaryList.get(pos).getObjectName().compareTo(endMarker) < 0;
    }
    if (finished) {
      return false;
    }
    FDSObjectListing requestListing = new FDSObjectListing();
    requestListing.setBucketName(bucketName);
    requestListing.setTruncated(true);
    requestListing.setMaxKeys(100);
    requestListing.setWithMetaData(true);

    if (startMarker != null && !startMarker.isEmpty())
      requestListing.setNextMarker(startMarker);

    FDSObjectListing listing = new RetryableCaller<FDSObjectListing>() {
      @Override
      protected FDSObjectListing doCall() throws GalaxyFDSClientException {
        return client.listNextBatchOfObjects(requestListing);
      }
    }.call("Failed to list objects after retry");

    // A 404 from the retry wrapper comes back as null and ends the listing.
    if (listing == null) {
      finished = true;
      return false;
    }
    summaryList = listing.getObjectSummaries();
    pos = 0;
    // A truncated result means more pages follow, so the next request resumes at the returned
    // marker. Otherwise this page is the last one.
    if (listing.isTruncated()) {
      if (listing.getNextMarker() != null)
        startMarker = listing.getNextMarker();
    } else {
      finished = true;
    }

    // Re-examines the new page; a truncated page that comes back empty leads straight to another
    // fetch.
    return hasNext();
  }

  @Override
  public FDSObjectSummary next() throws NoSuchElementException {
    if (hasNext()) {
      return summaryList.get(pos++);
    }
    throw new NoSuchElementException("Listing reaches the end");
  }

  @Override
  public void remove() {
    throw new RuntimeException("Remove is not supported");
  }

  @Override
  public void close() throws IOException {

  }
}
