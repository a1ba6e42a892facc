package com.esri.gw.pro;

import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

/**
 * The keys of the gateway's licensing: the verifier of an app's organization
 * entitlements and the signer of user entitlements.
 */
public interface GWProConfig
{
  /**
   * Looked up per app id, while user entitlements have a single signer.
   */
  GWSignatureVerifier getOrgEntitlementsSignatureVerifier(String appId);

  GWSigner getUserEntitlementsSigner();
}
