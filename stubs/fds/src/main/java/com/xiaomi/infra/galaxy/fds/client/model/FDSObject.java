package com.xiaomi.infra.galaxy.fds.client.model;

import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;

import java.io.InputStream;

/** Stand-in for the object store client's fetched object: its metadata and content stream. */
public class FDSObject {
  private final FDSObjectMetadata objectMetadata;
  private final InputStream objectContent;

  public FDSObject(FDSObjectMetadata objectMetadata, InputStream objectContent) {
    this.objectMetadata = objectMetadata;
    this.objectContent = objectContent;
  }

  public FDSObjectMetadata getObjectMetadata() {
    return objectMetadata;
  }

  public InputStream getObjectContent() {
    return objectContent;
  }
}
