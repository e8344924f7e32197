/*
 * Rewrites one object onto itself with the same content and carried-over headers, then checks that
 * the stored copy reports AES256 as its SSE algorithm. run fetches the object and its stream
 * through renewObjectAndStream, then puts them back inside a RetryableCaller whose beforeRetry
 * refetches a fresh stream for each new attempt. A separate metadata read then verifies the
 * result. The fields object and inputStream are mutable state shared by run, the retry callbacks,
 * getMetadata and getContentLength. Each outcome is recorded in the shared Counter as a skip, a
 * success or a failure, and the processing count is decremented in every case.
 */
package com.xiaomi.infra.galaxy.fds;

import com.xiaomi.infra.galaxy.fds.client.GalaxyFDSClient;
import com.xiaomi.infra.galaxy.fds.client.exception.GalaxyFDSClientException;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObject;
import com.xiaomi.infra.galaxy.fds.client.model.FDSObjectSummary;
import com.xiaomi.infra.galaxy.fds.client.model.FDSPutObjectRequest;
import com.xiaomi.infra.galaxy.fds.model.FDSObjectMetadata;
import com.xiaomi.infra.galaxy.fds.result.PutObjectResult;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EncryptionTask implements Runnable {

  private static final Logger LOG = LoggerFactory.getLogger(EncryptionTask.class);

  private final GalaxyFDSClient client;
  private final Counter counter;
  private FDSObject object;
  private String objectName;
  private String bucketName;
  /**
   * Content of the object currently held, replaced on every renew and closed in the finally block
   * of run.
   */
  private InputStream inputStream = null;

  public EncryptionTask(GalaxyFDSClient client,
                        FDSObjectSummary fdsObjectSummary, Counter counter) {
    this.client = client;
    this.counter = counter;
    this.objectName = fdsObjectSummary.getObjectName();
    this.bucketName = fdsObjectSummary.getBucketName();
  }

  /**
   * Closes any earlier stream before fetching again, because an attempt that failed partway has
   * already read some of it. A 404 makes the caller return null, leaving both object and
   * inputStream null.
   */
  private void renewObjectAndStream() throws Exception {
    if (inputStream != null) {
      inputStream.close();
      inputStream = null;
      object = null;
    }
    object = new RetryableCaller<FDSObject>() {
      @Override
      protected FDSObject doCall() throws GalaxyFDSClientException {
        return client.getObject(bucketName, objectName);
      }
    }.call("Failed to get object [" + objectName + "]");
    if (object != null) {
      inputStream = object.getObjectContent();
    }
  }

  @Override
  public void run() {
    try {
      renewObjectAndStream();
      PutObjectResult putObjectResult = new RetryableCaller<PutObjectResult>() {
        @Override
        protected PutObjectResult doCall() throws GalaxyFDSClientException {
          // The object was deleted after it was listed (404 on get), so this counts as a skip.
          if (object == null) {
            return null;
          }
          // Rechecked on freshly fetched metadata, because the listing's copy of the metadata may
          // be out of date.
          if (object.getObjectMetadata().getSSEAlgorithm() != null &&
             object.getObjectMetadata().getSSEAlgorithm().equals("AES256"))  {
            // skip
            return null;
          }
          // Writes to the same bucket and name, so the object is replaced by its own content,
          // sized by the length recorded in its metadata.
          FDSPutObjectRequest request = new FDSPutObjectRequest()
              .withBucketName(bucketName)
              .withObjectName(objectName)
              .withInputStream(inputStream, getContentLength())
              .withMetadata(getMetadata());
          return client.putObject(request);
        }

        // Runs between put attempts so that each retry uploads from a freshly opened stream rather
        // than a partly read one.
        @Override
        protected void beforeRetry() throws Exception {
          renewObjectAndStream();
        }
      }.call("Failed to encrypt object [" + objectName + "]");

      // A null result covers three cases: the object is gone, it is already AES256, or the put
      // itself hit a 404.
      if (putObjectResult == null) {
        LOG.info("Skip encrypted object [" + objectName + "]");
        counter.incSkipObjects();
        return;
      }

      // Reads the metadata back to confirm the stored object is now AES256. If that read gets a
      // 404, no outcome counter is changed.
      FDSObjectMetadata objectMetadata = new RetryableCaller<FDSObjectMetadata>() {
        @Override
        protected FDSObjectMetadata doCall() throws GalaxyFDSClientException {
          return client.getObjectMetadata(bucketName, objectName);
        }
      }.call("Failed to get object [" + objectName + "] metadata after retry");
      if (objectMetadata != null) {
        if (objectMetadata.getSSEAlgorithm() != null &&
            objectMetadata.getSSEAlgorithm().equals("AES256")) {
          counter.incEncryptedObjects();
          LOG.info("Encrypted object [" + objectName + "] successfully");
        } else {
          counter.incEncryptedFailed();
          LOG.error("Encrypted bad, object name [" + objectName + "]");
        }
      }
    } catch (Exception e) {
      // Reached for client errors left after all retries, which arrive wrapped in
      // RuntimeException, and for any other failure in the steps above.
      counter.incEncryptedFailed();
      LOG.error("Failed to encrypt object [" + objectName + "]", e);
    } finally {
      // Decremented before the close, so the main thread's wait for zero is not held up even if
      // the close throws.
      counter.decProcessingCounter();
      try {
        if (inputStream != null) {
          inputStream.close();
        }
      } catch (IOException e) {
        throw new RuntimeException(
            "Failed to close object [" + objectName + "]", e);
      }
    }
  }

  /**
   * Builds the headers for the rewrite from the source's raw map. It keeps cache-control unless it
   * equals max-age=86400 (ignoring case), content-encoding, content-type, the owner id and every
   * x-xiaomi-meta- entry except x-xiaomi-meta-content-length. Empty or absent values are left
   * unset.
   */
  private FDSObjectMetadata getMetadata() {
    Map<String, String> srcMetadata = object.getObjectMetadata().getRawMetadata();
    FDSObjectMetadata destMetadata = new FDSObjectMetadata();
    String cacheControl = srcMetadata.get("cache-control");
    if (cacheControl != null && !cacheControl.isEmpty() && !cacheControl.equalsIgnoreCase("max-age=86400")) {
      destMetadata.setCacheControl(cacheControl);
    }
    String contentEncoding = srcMetadata.get("content-encoding");
    if (contentEncoding != null && !contentEncoding.isEmpty()) {
      destMetadata.setContentEncoding(contentEncoding);
    }
    String contentType = srcMetadata.get("content-type");
    if (contentType != null && !contentType.isEmpty()) {
      destMetadata.setContentType(contentType);
    }
    for (Map.Entry<String, String> entry : srcMetadata.entrySet()) {
      if (entry.getKey().startsWith("x-xiaomi-meta-") &&
          !entry.getKey().equals("x-xiaomi-meta-content-length")) {
        destMetadata.addUserMetadata(entry.getKey(), entry.getValue());
      }
    }
    String objectOwnerId =
        srcMetadata.get(FDSObjectMetadata.PredefinedMetadata.ObjectOwnerId.getHeader());
    if (objectOwnerId != null && !objectOwnerId.isEmpty()) {
      destMetadata.setObjectOwnerId(objectOwnerId);
    }
    return destMetadata;
  }

  private long getContentLength() {
    return object.getObjectMetadata().getContentLength();
  }

}
