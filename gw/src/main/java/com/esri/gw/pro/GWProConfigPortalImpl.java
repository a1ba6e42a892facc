/*
 * Supplies the verifiers and signer used for entitlement signatures in the portal.
 * getOrgEntitlementsSignatureVerifier looks up the app's license type in the site's licensed-app
 * map. It returns the first constructor verifier for AUTHORIZATION and the second for ENTITLEMENT.
 * For any other type it returns null, and if the shared static flag
 * GWSecurityRequestHandlerPortalImpl.r is set, it increments the static
 * GWProConfigPortalInitializer.counter.
 */
package com.esri.gw.pro;

import com.esri.arcgis.portal.admin.core.site.SiteManager;
import com.esri.arcgis.portal.admin.core.system.LicenseType;
import com.esri.arcgis.portal.admin.core.system.LicensedAppInfo;
import com.esri.gw.security.GWSecurityRequestHandlerPortalImpl;
import com.esri.gw.security.comm.GWSignatureVerifier;
import com.esri.gw.security.comm.GWSigner;

import java.util.Map;

public class GWProConfigPortalImpl
  implements GWProConfig
{
  private GWSignatureVerifier myEsriEntitlementsVerifier;
  private GWSignatureVerifier lmEntitlementsVerifier;
  private GWSigner userEntitlementsSigner;

  public GWProConfigPortalImpl(GWSignatureVerifier lmEntitlementsSignatureVerifier, GWSignatureVerifier myEsriEntitlementsSignatureVerifier, GWSigner userEntitlementsSigner)
  {
    this.lmEntitlementsVerifier = lmEntitlementsSignatureVerifier;
    this.myEsriEntitlementsVerifier = myEsriEntitlementsSignatureVerifier;
    this.userEntitlementsSigner = userEntitlementsSigner;
  }

  public GWSignatureVerifier getOrgEntitlementsSignatureVerifier(String appId)
  {
    int count = GWProConfigPortalInitializer.counter;
    GWSignatureVerifier verifier = null;

    Map licensedAppInfoMap = SiteManager.getInstance().getSystemManager().getLicensedAppInfoMap();
    // appId must be a key in the map: a missing key yields null here, and calling getLicenseType
    // on it throws NullPointerException.
    if (((LicensedAppInfo)licensedAppInfoMap.get(appId)).getLicenseType().equals(LicenseType.AUTHORIZATION)) {
      verifier = this.lmEntitlementsVerifier;
    }
    else if (((LicensedAppInfo)licensedAppInfoMap.get(appId)).getLicenseType().equals(LicenseType.ENTITLEMENT)) {
      verifier = this.myEsriEntitlementsVerifier;
    }
    else if (GWSecurityRequestHandlerPortalImpl.r)
    {
      // Writes the incremented local copy back to the shared static, for example 2 becomes 3; the
      // counter changes only in this branch.
      count++; GWProConfigPortalInitializer.counter = count;
    }

    // Null for any license type other than AUTHORIZATION or ENTITLEMENT.
    return verifier;
  }

  public GWSigner getUserEntitlementsSigner()
  {
    return this.userEntitlementsSigner;
  }
}
