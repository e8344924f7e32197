package com.xiaomi.infra.galaxy.fds.client;

/**
 * Stand-in for the object store client's settings. An endpoint written with its scheme
 * ("http://127.0.0.1:9000") is taken as it is; a bare host:port gets https when enableHttps is set.
 * Bandwidths are in bytes per second; 0 or less means no limit.
 */
public class FDSClientConfiguration {
  private final String endpoint;
  private final boolean enableHttps;
  private long downloadBandwidth;
  private long uploadBandwidth;

  public FDSClientConfiguration(String endpoint, boolean enableHttps) {
    this.endpoint = endpoint;
    this.enableHttps = enableHttps;
  }

  public String getBaseUri() {
    String uri = endpoint.contains("://") ? endpoint : (enableHttps ? "https://" : "http://") + endpoint;
    return uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
  }

  /** No effect: the JDK client opens connections as needed, and there is no CDN here. */
  public void setMaxConnection(int maxConnection) {
  }

  public void enableCdnForDownload(boolean enable) {
  }

  public void enableCdnForUpload(boolean enable) {
  }

  public long getDownloadBandwidth() {
    return downloadBandwidth;
  }

  public void setDownloadBandwidth(long downloadBandwidth) {
    this.downloadBandwidth = downloadBandwidth;
  }

  public long getUploadBandwidth() {
    return uploadBandwidth;
  }

  public void setUploadBandwidth(long uploadBandwidth) {
    this.uploadBandwidth = uploadBandwidth;
  }
}
