/*
 * STAND-IN: the real key computation is not part of this source. This stand-in refuses every key,
 * so every licence check fails as it does without a valid key.
 */
package com.elviren.license;

public class ComputeLicense {
	public static License getLicense(String strCompany, String strUser, String strKey)
			throws LicenseException {
		throw new LicenseException("no valid key");
	}
}
