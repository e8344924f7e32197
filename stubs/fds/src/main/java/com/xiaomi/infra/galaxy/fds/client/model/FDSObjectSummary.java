package com.xiaomi.infra.galaxy.fds.client.model;

import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;

/** Stand-in for the object store client's listing entry; metadata is null unless asked for. */
public class FDSObjectSummary {
  private final String bucketName;
  private final String objectName;
  private final FDSObjectMetadata metadata;

  public FDSObjectSummary(String bucketName, String objectName, FDSObjectMetadata metadata) {
    this.bucketName = bucketName;
    this.objectName = objectName;
    this.metadata = metadata;
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getObjectName() {
    return objectName;
  }

  public FDSObjectMetadata getMetadata() {
    return metadata;
  }
}
