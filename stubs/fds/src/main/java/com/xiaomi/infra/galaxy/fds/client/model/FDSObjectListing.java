package com.xiaomi.infra.galaxy.fds.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the object store client's listing page. Its next marker ("bucket/name") is where the
 * next page starts: that page lists the names after it.
 */
public class FDSObjectListing {
  private String bucketName;
  private boolean truncated;
  private int maxKeys = 1000;
  private boolean withMetaData;
  private String nextMarker;
  private final List<FDSObjectSummary> objectSummaries = new ArrayList<>();

  public String getBucketName() {
    return bucketName;
  }

  public void setBucketName(String bucketName) {
    this.bucketName = bucketName;
  }

  public boolean isTruncated() {
    return truncated;
  }

  public void setTruncated(boolean truncated) {
    this.truncated = truncated;
  }

  public int getMaxKeys() {
    return maxKeys;
  }

  public void setMaxKeys(int maxKeys) {
    this.maxKeys = maxKeys;
  }

  public boolean isWithMetaData() {
    return withMetaData;
  }

  public void setWithMetaData(boolean withMetaData) {
    this.withMetaData = withMetaData;
  }

  public String getNextMarker() {
    return nextMarker;
  }

  public void setNextMarker(String nextMarker) {
    this.nextMarker = nextMarker;
  }

  public List<FDSObjectSummary> getObjectSummaries() {
    return objectSummaries;
  }
}
