/*
 * Builds an AzureObjectStore from bean-style configuration held in fields. make() starts from the
 * stored connection string. It decrypts that string with AESCryptographer only when the encrypted
 * flag is set and the string is not empty. It then passes the result, together with the endpoint,
 * URL access policy, request options and operation context, to the AzureObjectStore constructor.
 * make() reads every field at call time, so the setters must run before it is called.
 */
package com.esri.gw.content.objectstore.azure;

import com.esri.gw.content.objectstore.IObjectStore;
import com.esri.gw.content.objectstore.ObjectStoreException;
import com.esri.gw.content.objectstore.ObjectStoreMaker;
import com.esri.gw.security.AESCryptographer;
import com.esri.gw.util.GWStringUtil;
import com.microsoft.azure.storage.OperationContext;
import com.microsoft.azure.storage.blob.BlobRequestOptions;

public class AzureObjectStoreMaker
  implements ObjectStoreMaker
{
  /**
   * Holds the value exactly as configured, which may be ciphertext; the getter returns it
   * undecrypted, and only make() produces the plain form.
   */
  protected String connectionString;
  protected String blobStoreEndpoint;
  protected String urlAccessPolicy;
  protected BlobRequestOptions blobRequestOptions;
  protected OperationContext operationContext;
  /**
   * When true, make() treats connectionString as AES ciphertext and decrypts it before building
   * the store.
   */
  protected boolean isConnectionStringEncrypted;

  public IObjectStore make()
    throws ObjectStoreException
  {
    // Defaults to the stored value, so an unencrypted or empty string reaches the store unchanged.
    String plainConnectionString = this.connectionString;
    try {
      if (this.isConnectionStringEncrypted) {
        // An empty value is passed through as is instead of being handed to the decryptor.
        if (!GWStringUtil.isEmpty(this.connectionString)) {
          plainConnectionString = new AESCryptographer().decrypt(this.connectionString);
        }
      }
    } catch (Exception e) {
      // Any decryption failure propagates to the caller unchanged, and no store is built.
      throw e;
    }
    return new AzureObjectStore(plainConnectionString, 
      this.blobStoreEndpoint, 
      this.urlAccessPolicy, 
      this.blobRequestOptions, 
      this.operationContext);
  }

  public void setBlobStoreEndpoint(String blobStoreEndpoint) {
    this.blobStoreEndpoint = blobStoreEndpoint;
  }

  public String getConnectionString() {
    return this.connectionString;
  }

  public void setConnectionString(String connectionString) {
    this.connectionString = connectionString;
  }

  public String getBlobStoreEndpoint()
  {
    return this.blobStoreEndpoint;
  }

  public String getUrlAccessPolicy() {
    return this.urlAccessPolicy;
  }

  public void setUrlAccessPolicy(String urlAccessPolicy) {
    this.urlAccessPolicy = urlAccessPolicy;
  }

  public BlobRequestOptions getBlobRequestOptions() {
    return this.blobRequestOptions;
  }

  public void setBlobRequestOptions(BlobRequestOptions blobRequestOptions) {
    this.blobRequestOptions = blobRequestOptions;
  }

  public boolean isConnectionStringEncrypted()
  {
    return this.isConnectionStringEncrypted;
  }

  public void setConnectionStringEncrypted(boolean isConnectionStrEncrypted)
  {
    this.isConnectionStringEncrypted = isConnectionStrEncrypted;
  }

  public OperationContext getOperationContext()
  {
    return this.operationContext;
  }

  public void setOperationContext(OperationContext operationContext) {
    this.operationContext = operationContext;
  }
}
