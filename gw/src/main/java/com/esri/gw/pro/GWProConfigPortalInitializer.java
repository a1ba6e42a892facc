package com.esri.gw.pro;

import com.esri.gw.GWLicenseManager;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

public class GWProConfigPortalInitializer
{
  protected String customerServiceKeyPairAlgorithm;
  protected String customerServiceSignatureAlgorithm;
  protected String proAppKeyPairAlgorithm;
  protected String proAppSignatureAlgorithm;
  protected GWLicenseManager licenseManager;
  private GWSignatureVerifier customerServiceSignatureVerifier;
  private GWSigner proAppSigner;
  public static int counter;
  private static final String KEY = "H\u0004\u0012!w";
  private static final String[] STRINGS = decode(new String[] { "", "", "", "", "", "", "", "", "", "" });

  public GWProConfigPortalInitializer()
  {
    this.customerServiceKeyPairAlgorithm = STRINGS[3];
    this.customerServiceSignatureAlgorithm = STRINGS[5];
    this.proAppKeyPairAlgorithm = STRINGS[4];
    this.proAppSignatureAlgorithm = STRINGS[6];
  }

  public void init()
  {
  }

  public GWSigner getProAppSigner()
  {
    try
    {
      if (this.proAppSigner == null) {
        if (this.licenseManager == null) {
          throw new RuntimeException(STRINGS[7]);
        }
        try {
          byte[] privateKeyForSigningLicenses = this.licenseManager.getPrivateKeyForSigningLicenses();
          if (privateKeyForSigningLicenses == null) {
            throw new RuntimeException(STRINGS[9]);
          }
          this.proAppSigner = new GWSigner(this.proAppKeyPairAlgorithm, this.proAppSignatureAlgorithm, privateKeyForSigningLicenses);
        }
        catch (Exception e) {
          throw new RuntimeException(STRINGS[8] + e.getLocalizedMessage(), e);
        }
      }
    }
    catch (Exception e)
    {
      throw e;
    }

    return this.proAppSigner;
  }

  public GWSignatureVerifier getCustomerServiceSignatureVerifier(String appId)
  {
    int count = counter;
    try
    {
      if (this.licenseManager == null) {
        throw new RuntimeException(STRINGS[2]);
      }
      try {
        byte[] publicKey = this.licenseManager.getPublicKeyForEntitlementsSignatureVerification(appId);
        if (publicKey == null) {
          throw new RuntimeException(STRINGS[1]);
        }
        this.customerServiceSignatureVerifier = new GWSignatureVerifier(this.customerServiceKeyPairAlgorithm, this.customerServiceSignatureAlgorithm, publicKey);
      }
      catch (Exception e) {
        throw new RuntimeException(STRINGS[0] + e.getLocalizedMessage(), e);
      }
    }
    catch (Exception e)
    {
      throw e;
    }

    GWSignatureVerifier custSvcSignVerifier = this.customerServiceSignatureVerifier;
    if (count != 0) {
      GWSecurityRequestHandlerPortalImpl.r = !GWSecurityRequestHandlerPortalImpl.r;
    }

    return custSvcSignVerifier;
  }

  public String getCustomerServiceKeyPairAlgorithm()
  {
    return this.customerServiceKeyPairAlgorithm;
  }

  public void setCustomerServiceKeyPairAlgorithm(String customerServiceKeyPairAlgorithm) {
    this.customerServiceKeyPairAlgorithm = customerServiceKeyPairAlgorithm;
  }

  public String getProAppKeyPairAlgorithm() {
    return this.proAppKeyPairAlgorithm;
  }

  public void setProAppKeyPairAlgorithm(String proAppKeyPairAlgorithm) {
    this.proAppKeyPairAlgorithm = proAppKeyPairAlgorithm;
  }

  public String getProAppSignatureAlgorithm() {
    return this.proAppSignatureAlgorithm;
  }

  public void setProAppSignatureAlgorithm(String proAppSignatureAlgorithm) {
    this.proAppSignatureAlgorithm = proAppSignatureAlgorithm;
  }

  public GWLicenseManager getLicenseManager() {
    return this.licenseManager;
  }

  public void setLicenseManager(GWLicenseManager lm) {
    this.licenseManager = lm;
  }

  public String getCustomerServiceSignatureAlgorithm()
  {
    return this.customerServiceSignatureAlgorithm;
  }

  public void setCustomerServiceSignatureAlgorithm(String customerServiceSignatureAlgorithm) {
    this.customerServiceSignatureAlgorithm = customerServiceSignatureAlgorithm;
  }

  // XORs every character of each entry with a repeating five-character key
  private static String[] decode(String[] encoded)
  {
    for (int i = 0; i < encoded.length; i++) {
      char[] chars = encoded[i].toCharArray();
      for (int j = 0; j < chars.length; j++) {
        chars[j] = (char)(chars[j] ^ KEY.charAt(j % KEY.length()));
      }
      encoded[i] = new String(chars).intern();
    }
    return encoded;
  }
}
