/*
 * Deletes folders of blobs in one Azure container. The constructor resolves the container once,
 * from the connection string and the endpoint's last path segment, and wraps any failure as
 * ObjectStoreException. deleteFolder lists the blobs under a normalized prefix with the given
 * request options and operation context, queues one BlobDeleteTask per blob on a new pool of
 * DELETE_THREADS threads, and then blocks until the pool ends.
 */
package com.esri.gw.content.objectstore.azure;

import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.content.objectstore.ObjectStoreException;
import com.microsoft.azure.storage.CloudStorageAccount;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.blob.BlobListingDetails;
import com.microsoft.azure.storage.blob.BlobRequestOptions;
import com.microsoft.azure.storage.blob.CloudBlobContainer;
import com.microsoft.azure.storage.blob.ListBlobItem;

import java.util.EnumSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * An object store in an Azure blob container: the storage account comes from
 * the connection string, the container is the last path segment of the blob
 * store endpoint (its URL, or just the container's name). A folder's blobs are
 * deleted in parallel, one {@link BlobDeleteTask} each.
 */
public class AzureObjectStore
  implements IObjectStore
{
  private static final int DELETE_THREADS = 8;

  final BlobRequestOptions reqOptions;
  final OperationContext operationContext;
  private final CloudBlobContainer container;
  private final String urlAccessPolicy;

  public AzureObjectStore(String connectionString, String blobStoreEndpoint, String urlAccessPolicy, BlobRequestOptions reqOptions, OperationContext operationContext)
    throws ObjectStoreException
  {
    this.reqOptions = reqOptions;
    this.operationContext = operationContext;
    this.urlAccessPolicy = urlAccessPolicy;
    try {
      // An IllegalArgumentException from containerName is caught here too and comes out as
      // ObjectStoreException.
      this.container = CloudStorageAccount.parse(connectionString).createCloudBlobClient()
        .getContainerReference(containerName(blobStoreEndpoint));
    }
    catch (Exception e) {
      throw new ObjectStoreException("Unable to reach the blob container of " + blobStoreEndpoint + ": " + e.getMessage(), e);
    }
  }

  private static String containerName(String endpoint)
  {
    String path = endpoint == null ? "" : endpoint.trim();
    while (path.endsWith("/")) {
      path = path.substring(0, path.length() - 1);
    }
    String name = path.substring(path.lastIndexOf('/') + 1);
    if (name.isEmpty() || path.endsWith(":")) {
      throw new IllegalArgumentException("The blob store endpoint names no container: " + endpoint);
    }
    return name;
  }

  public void deleteFolder(String folder)
    throws ObjectStoreException
  {
    // Example: "/a/b" becomes "a/b/" and "a/" stays as it is. Null or "" gives the empty prefix,
    // which lists the whole container.
    String prefix = folder == null ? "" : folder.replaceAll("^/+", "");
    if (!prefix.isEmpty() && !prefix.endsWith("/")) {
      prefix = prefix + "/";
    }
    ExecutorService pool = Executors.newFixedThreadPool(DELETE_THREADS);
    try {
      // The flat listing returns blobs under nested prefixes as well, not only the first level.
      for (ListBlobItem item : this.container.listBlobs(prefix, true, EnumSet.noneOf(BlobListingDetails.class), this.reqOptions, this.operationContext)) {
        pool.execute(new BlobDeleteTask(this, item));
      }
    }
    catch (RuntimeException e) {
      throw new ObjectStoreException("Unable to list the blobs of " + folder + ": " + e.getMessage(), e);
    }
    finally {
      // Stops new submissions but lets queued deletions finish. When listing throws, the method
      // leaves without waiting for them.
      pool.shutdown();
    }
    try {
      pool.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag before the exception is wrapped.
      Thread.currentThread().interrupt();
      throw new ObjectStoreException("Interrupted while deleting the blobs of " + folder, e);
    }
  }

  public String getUrlAccessPolicy()
  {
    return this.urlAccessPolicy;
  }
}
