package com.xiaomi.infra.galaxy.fds.model;

import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in for the object store's object metadata: the metadata headers of an object, by lower-case
 * header name.
 */
public class FDSObjectMetadata {
  public static final String USER_DEFINED_METADATA_PREFIX = "x-xiaomi-meta-";

  public enum PredefinedMetadata {
    CacheControl("cache-control"),
    ContentEncoding("content-encoding"),
    ContentType("content-type"),
    ContentLength(USER_DEFINED_METADATA_PREFIX + "content-length"),
    ObjectOwnerId("x-xiaomi-owner-id"),
    ServerSideEncryption("x-xiaomi-server-side-encryption");

    private final String header;

    PredefinedMetadata(String header) {
      this.header = header;
    }

    public String getHeader() {
      return header;
    }
  }

  private final Map<String, String> metadata = new TreeMap<>();

  /** Whether a lower-case header name carries object metadata. */
  public static boolean isMetadataHeader(String name) {
    for (PredefinedMetadata m : PredefinedMetadata.values()) {
      if (m.header.equals(name)) {
        return true;
      }
    }
    return name.startsWith(USER_DEFINED_METADATA_PREFIX);
  }

  public Map<String, String> getRawMetadata() {
    return metadata;
  }

  public String getSSEAlgorithm() {
    return metadata.get(PredefinedMetadata.ServerSideEncryption.header);
  }

  /** The length the store gives, -1 when unknown. */
  public long getContentLength() {
    return Long.parseLong(metadata.getOrDefault(PredefinedMetadata.ContentLength.header, "-1"));
  }

  public void setCacheControl(String cacheControl) {
    metadata.put(PredefinedMetadata.CacheControl.header, cacheControl);
  }

  public void setContentEncoding(String contentEncoding) {
    metadata.put(PredefinedMetadata.ContentEncoding.header, contentEncoding);
  }

  public void setContentType(String contentType) {
    metadata.put(PredefinedMetadata.ContentType.header, contentType);
  }

  public void setObjectOwnerId(String ownerId) {
    metadata.put(PredefinedMetadata.ObjectOwnerId.header, ownerId);
  }

  /** Takes the whole header name, x-xiaomi-meta-NAME. */
  public void addUserMetadata(String header, String value) {
    metadata.put(header.toLowerCase(), value);
  }
}
