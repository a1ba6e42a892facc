/*
 * Encrypts and decrypts key strings through one shared Cryptographer. Encryption can add a marker
 * prefix, and decryption strips it before decrypting.
 */
package com.esri.arcgis.portal.admin.rest.util;

import com.esri.arcgis.portal.util.Cryptographer;

import java.io.UnsupportedEncodingException;

public class KeyUtil
{
  public static final Cryptographer crytographer = new Cryptographer();
  private static final String[] keyPrefixStrings = new String[] { "", "", "" };

  public static String decryptKey(String key)
  {
    try {
      if ((key == null) || (key.isEmpty()))
        return key;
      key = key.trim();

      // When the key starts with entry 1, every occurrence of entry 2 is removed, not only a
      // leading one. Any decrypt failure falls through to the catch below.
      if (key.startsWith(keyPrefixStrings[1])) {
        key = key.replace(keyPrefixStrings[2], "");
      }
      return crytographer.decrypt(key);
    }
    catch (Exception e)
    {
      // on failure the trimmed, unprefixed value is handed back as is
      return key;
    }
  }

  public static String encryptKey(String key, boolean includePrefix)
  {
    try
    {
      key = crytographer.encrypt(key);

      // Entry 0 is prepended only after encryption, so the prefix itself stays unencrypted.
      return includePrefix ? keyPrefixStrings[0] + key : key;
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
