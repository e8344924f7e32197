package com.xiaomi.infra.galaxy.fds.client.model;

import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;

import java.io.InputStream;

/** Stand-in for the object store client's put request. A negative length means unknown. */
public class FDSPutObjectRequest {
  private String bucketName;
  private String objectName;
  private InputStream inputStream;
  private long inputStreamLength = -1;
  private FDSObjectMetadata metadata = new FDSObjectMetadata();

  public FDSPutObjectRequest withBucketName(String bucketName) {
    this.bucketName = bucketName;
    return this;
  }

  public FDSPutObjectRequest withObjectName(String objectName) {
    this.objectName = objectName;
    return this;
  }

  public FDSPutObjectRequest withInputStream(InputStream inputStream, long inputStreamLength) {
    this.inputStream = inputStream;
    this.inputStreamLength = inputStreamLength;
    return this;
  }

  public FDSPutObjectRequest withMetadata(FDSObjectMetadata metadata) {
    this.metadata = metadata;
    return this;
  }

  public String getBucketName() {
    return bucketName;
  }

  public String getObjectName() {
    return objectName;
  }

  public InputStream getInputStream() {
    return inputStream;
  }

  public long getInputStreamLength() {
    return inputStreamLength;
  }

  public FDSObjectMetadata getMetadata() {
    return metadata;
  }
}
