/*
 * Deletes one listed blob, together with its snapshots, as a Runnable unit of work. It uses the
 * owning store's request options and operation context. Directory entries from a listing are
 * skipped. Exceptions are logged with the item's URI and are not rethrown from run().
 */
package com.esri.gw.content.objectstore.azure;

import com.esri.gw.logging.PortalLogger;
import com.microsoft.azure.storage.blob.CloudBlob;
import com.microsoft.azure.storage.blob.CloudBlobDirectory;
import com.microsoft.azure.storage.blob.DeleteSnapshotsOption;
import com.microsoft.azure.storage.blob.ListBlobItem;

class BlobDeleteTask implements Runnable {
  private static final String ENCODED_LOG_TEXT = "";
  /**
   * Log prefix built once at class initialization by the decode methods below.
   */
  private static final String LOG_TEXT = decode(BlobDeleteTask.ENCODED_LOG_TEXT);
  final ListBlobItem item;
  final AzureObjectStore objectStore;

  BlobDeleteTask(AzureObjectStore store, ListBlobItem item) {
    this.objectStore = store;
    this.item = item;
  }

  public void run() {
    try {
      // A CloudBlobDirectory is only a virtual prefix with nothing to delete; every other item is
      // cast to CloudBlob. deleteIfExists makes an already removed blob a no-op rather than an
      // error.
      if (!(this.item instanceof CloudBlobDirectory))
        ((CloudBlob)this.item).deleteIfExists(
          DeleteSnapshotsOption.INCLUDE_SNAPSHOTS, 
          null, 
          this.objectStore.reqOptions, 
          this.objectStore.operationContext);
    }
    catch (Exception e) {
      PortalLogger.error(LOG_TEXT + this.item.getUri(), e);
    }
  }

  private static String decode(String encoded) {
    return decode(encoded.toCharArray(), 0, encoded.length());
  }

  // XORs each character with a repeating five-character key
  private static String decode(char[] chars, int start, int end) {
    int index = start;
    while (end > index) {
      // The key position comes from the absolute index, so index 7 uses key character 2 whatever
      // start is. The array is changed in place before the new interned String is built.
      chars[index] = (char)(chars[index] ^ "CGwyN".charAt(index % "CGwyN".length()));
      index++;
    }
    return new String(chars).intern();
  }
}
