package com.esri.gw.content.objectstore;

/**
 * An object store cannot be reached or cannot do what it was asked.
 */
public class ObjectStoreException extends Exception
{
  private static final long serialVersionUID = 1L;

  /**
   * Keeps the cause, so callers see the store's own failure behind the message.
   */
  public ObjectStoreException(String message, Throwable cause)
  {
    super(message, cause);
  }
}
