/*
 * Calls five LicenseUtil entry points and expects each to throw PortalException carrying the
 * UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE message.
 */
package com.esri.arcgis.portal.admin.core.system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.esri.arcgis.portal.admin.AdminLogCode;
import com.esri.arcgis.portal.admin.core.PortalException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** Without the licence machinery's values LicenseUtil loads and answers "not licensed" on every path. */
class LicenseUtilTest {

	@Test
	void refusesWithoutALicence() {
		for (Executable check : new Executable[] {LicenseUtil::isLicensed, () -> LicenseUtil.isLicensed(true), LicenseUtil::getLicenseInfo,
				() -> LicenseUtil.getLicenseInfo(false), () -> LicenseUtil.getLicenseInfo(true, true)}) {
			// assertThrows returns the thrown exception, so its message can be compared with the
			// log code's.
			assertEquals(AdminLogCode.UNABLE_TO_GET_LICENSE_FROM_LOCAL_MACHINE.message(), assertThrows(PortalException.class, check).getMessage());
		}
	}
}
