/*
 * Checks a license for a product and version, and also keeps a shared list of decoded licenses.
 * validateProductVersion finds properties in a set order: a system property naming a file, key
 * entries in the system properties, then elviren_license.key in the working directory and beside
 * each class path entry. validateLicense(Properties) then tries the unindexed key and then the
 * indexed keys. For each key, ComputeLicense.getLicense rebuilds a License, which is checked
 * against the expected company, user and product and against validVersionPeriod. On failure the
 * public checks print an error and call System.exit(2). In a separate path, validateFiveUsers
 * fills the list, validProductVersion picks the best entry from it, and removeAll empties it.
 */
package com.elviren.license;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class LicenseVerify {
	private static final String LICENSE_PREFIX = "elviren.license.";

	public static final String LICENSE_COMPANY = LICENSE_PREFIX + "company";

	public static final String LICENSE_USER = LICENSE_PREFIX + "user";

	public static final String LICENSE_PRODUCT = LICENSE_PREFIX + "module";

	public static final String LICENSE_VERSION = LICENSE_PREFIX + "version";

	public static final String LICENSE_TIMESTAMP = LICENSE_PREFIX + "ts";

	public static final String LICENSE_DEMO = LICENSE_PREFIX + "demo";

	public static final String LICENSE_KEY = LICENSE_PREFIX + "key";
	
	public static final String LICENSE_FILE = LICENSE_PREFIX + "file";

	public static final String LICENSE_LICENSEKEY = "elviren_license.key";

	/**
	 * Shared by all callers. addLicense appends to it, validProductVersion reads it, and removeAll
	 * clears it.
	 */
	private static final Vector vecLicenses = new Vector();

	LicenseVerify() {
	}

	/**
	 * Returns true only for an unexpired trial, and false for an unexpired limited license or an
	 * unlimited one. An expired trial or limited license ends the process. The trial flag is
	 * tested first, so a trial with a nonzero number counts as a trial.
	 */
	public static boolean getTrial(License license) throws LicenseException {
		String message = null;
		if (license == null)
			throw new LicenseException("no license key");
		if (license.isTrial()) {
			if (license.getHoursLeft() > 0) {
					return true;
				
			}
			message = "The trial license has expired";
			System.err.println("LICENSE ERROR: " + message);
			System.exit(2);
			throw new LicenseException(message);
		}
		if (license.getNumber() != 0) {
			if (license.getHoursLeft() > 0) {
				return false;
				
			}
			message = "The limited license has expired";
			System.err.println("LICENSE ERROR: " + message);
			System.exit(2);
			throw new LicenseException(message);
		}
		return false;
	}

	private static License validateLicense(String strProduct, String strVersion,
			String strCompany, String strUser, String strKey)
			throws LicenseException {
		License license = null;
		if ((strProduct == null) || (strVersion == null) || (strCompany == null)
				|| (strUser == null) || (strKey == null))
			throw new LicenseException("No Information for Validating");
		try {
			// Any Throwable from decoding or comparing, such as a null field in the decoded
			// license, is discarded and reported as the invalid-key exception below. The version
			// is checked by validVersionPeriod, not by equality.
			license = ComputeLicense.getLicense(strCompany, strUser, strKey);
			if ((license.getCompany().equals(strCompany))
					&& (license.getUser().equals(strUser))
					&& (license.getProduct().equals(strProduct))
					&& validVersionPeriod(strVersion, license)) {
				return license;
			}
		} catch(Throwable t) {
		}
		String message = strUser + " (" + strCompany + "): invalid key for using "
				+ strProduct;
		throw new LicenseException(message);
	}

	public static License validateLicense(String strProduct, String strVersion,
			Properties properties) throws LicenseException {
    String strCompany = null;
		String strUser = null;
		try {
			// A file entry takes precedence. Its properties are validated in place of these, and
			// any keys here are ignored.
			String strLicenseFile = (String)properties.getProperty(LICENSE_FILE);
			if (strLicenseFile != null) {
				System.out.println("Validating with '" + strLicenseFile + "'");
				return validateFileLicense(strProduct, strVersion, strLicenseFile);
			}
			strCompany = properties.getProperty(LICENSE_COMPANY);
			strUser = properties.getProperty(LICENSE_USER);
			String strKey = properties.getProperty(LICENSE_KEY);
			try {
				return validateLicense(strProduct, strVersion, strCompany,
						strUser, strKey);
			} catch (LicenseException e) {
				System.out.println("Exception in license " + e);
			}
			// each key found extends the search by two further indices
			int m = 2;
			// m starts at 2, so indices 0 to 2 are always tried. A key at .2 raises m to 4. Two
			// missing indices in a row after the last key end the scan. The indexed company and
			// user fall back to the unindexed values.
			for (int i = 0; i <= m; i++) {
				String strIndex = "." + i;
				strKey = properties.getProperty(LICENSE_KEY + strIndex);
				if (strKey != null) {
					m = i + 2;
					String strIndexCompany = properties.getProperty(LICENSE_COMPANY
							+ strIndex, strCompany);
					String strIndexUser = properties.getProperty(LICENSE_USER + strIndex,
							strUser);
					try {
						return validateLicense(strProduct, strVersion,
								strIndexCompany, strIndexUser, strKey);
					} catch (LicenseException e) {
						System.out.println("Exception in license " + e);
					}
				}
			}
		} catch(Throwable t) {
		}
		String message = strUser + " (" + strCompany + ") has no valid key for "
				+ "using " + strProduct + " " + strVersion;
		if (strUser == null) {
			message = "No valid key for using " + strProduct
					+ " " + strVersion;
		}
		System.err.println("LICENSE ERROR: " + message);
		System.exit(2);
		throw new LicenseException(message);
	}

	/**
	 * Returns null on any failure, such as a missing or unreadable file. Callers use null to mean
	 * that no license source was found.
	 */
	private static Properties loadProperties(String name) {
		Properties props = new Properties();
		try {
		  FileInputStream stream = new FileInputStream(name);
		  props.load(stream);
		  stream.close();
		} catch(Exception e) {
			props = null;
		}
		return props;
	}

	public static License validateFileLicense(String strProduct, String strVersion,
		String strFileName) throws LicenseException {

		Properties props = loadProperties(strFileName);
    if (props == null) {
    	String message = "Validation with elviren license file not possible";
			System.err.println("LICENSE ERROR: " + message);
			System.exit(2);
			throw new LicenseException(message);
    }
		return validateLicense(strProduct, strVersion, props);
	}

	public static License validateProductVersion(String strProduct,
			String strVersion) throws LicenseException {

		// Sources are tried in this order: the system property naming a file, system properties
		// with keys, then key files on disk.
		String strFileName = System.getProperty(LICENSE_FILE);
		if (strFileName != null) {
				System.out.println("Validating with '" + strFileName + "'");
				return validateFileLicense(strProduct, strVersion, strFileName);
		}

		Properties props = System.getProperties();
    // Only the unindexed key and indices 0 and 1 are tested here. A set of keys starting at .2 is
    // not detected in the system properties.
    if (props.containsKey(LICENSE_KEY) ||
        props.containsKey(LICENSE_KEY + ".0") ||
        props.containsKey(LICENSE_KEY + ".1")) {
    	System.out.println("Validating with System Properties");
			return validateLicense(strProduct, strVersion, props);
		}

		Properties fileProps = null;

		strFileName = LICENSE_LICENSEKEY;
		
		// A relative name is resolved against the working directory.
		fileProps = loadProperties(strFileName);
		if (fileProps == null) {
			String classPath = props.getProperty("java.class.path");
			String separator = props.getProperty("path.separator");
			String fileSeparator = props.getProperty("file.separator");
			StringTokenizer tokens = new StringTokenizer(classPath, separator);

			while (tokens.hasMoreTokens()) {
				String pathName = tokens.nextToken();
				File file = new File(pathName);
				// For a directory entry the file is looked for inside it. For a jar or other file
				// it is looked for in that file's parent directory. The loop stops at the first
				// file that loads.
				if (file.isDirectory()) {
					strFileName = pathName +
							File.separator + LICENSE_LICENSEKEY;
				}
				else {
					strFileName = file.getParent() +
							File.separator + LICENSE_LICENSEKEY;
				}
				fileProps = loadProperties(strFileName);
				if (fileProps != null) {
					break;
				}
			}
		}

    if (fileProps != null) {
    	System.out.println("Validating with '" + strFileName + "'");
    }

		// fileProps may still be null here, and the Properties overload then reports the error and
		// exits.
		return validateLicense(strProduct, strVersion, fileProps);
	}

	/**
	 * Decodes every key it finds and adds the result to the shared list, without comparing
	 * company, user or product against anything. Decoding failures are silently skipped.
	 */
	public static void validateFiveUsers(Properties props) {
		String strCompany = props.getProperty(LICENSE_COMPANY);
		String strUser = props.getProperty(LICENSE_USER);
		String strKey = props.getProperty(LICENSE_KEY);
		Object o = null;
		try {
			License license = ComputeLicense.getLicense(
					strCompany, strUser, strKey);
			addLicense(license);
		} catch (Exception e) {
		}
		// the search ends two indices after the last key found
		int m = 9;
		// Indices 0 to 9 are always tried. A key at .9 raises the limit to 11, so .12 is reached
		// only if .10 or .11 holds a key.
		for (int i = 0; i <= m; i++) {
			String strIndex = "." + i;
			try {
				strKey = props.getProperty(LICENSE_KEY + strIndex);
				if (strKey != null) {
					m = i + 2;
					String strIndexCompany = props.getProperty(LICENSE_COMPANY
							+ strIndex, strCompany);
					String strIndexUser = props.getProperty(LICENSE_USER + strIndex,
							strUser);
					License license = ComputeLicense.getLicense(
							strIndexCompany, strIndexUser, strKey);
					addLicense(license);
				}
			} catch (Exception e) {
			}
		}
	}

	public static void removeAll() {
		vecLicenses.removeAllElements();
	}

	/**
	 * Appends with no duplicate check, so loading the same properties twice stores each license
	 * twice.
	 */
	private static void addLicense(License license) {
		String product = license.getProduct();
		String version = license.getVersion();
		boolean trial = license.isTrial();

		vecLicenses.addElement(license);
	}

	public static License validProductVersion(String product, String version)
			throws LicenseException {

		License result = null;
		for (Enumeration elements = vecLicenses.elements(); elements.hasMoreElements();) {
			License license = (License) elements.nextElement();
			String productLicensed = license.getProduct();
			if ((product.equals(productLicensed))
					&& validVersionPeriod(version, license)) {
				// Only licenses for the product that pass validVersionPeriod are considered. A
				// trial result is replaced by any later match, and a limited result by a later
				// non-trial one. An unlimited result is kept. For example, the order trial,
				// limited, full ends with full.
				if ((result == null) || (result.isTrial())) {
					result = license;
				} else if ((result.getNumber() != 0)
						&& (!license.isTrial())) {
					result = license;
				}
			}
		}
		if (result != null) {
			return result;
		}
		// Thrown without a message when the list holds no matching license.
		throw new LicenseException();
	}

	private static boolean validVersionPeriod(String version, License license) {
		String sVersion = license.getVersion();
		// Limited and trial licenses need an exact version string match and positive hours left.
		// The limited check runs first.
		if (license.getNumber() != 0) {
			if (sVersion.equals(version)) {
				if (license.getHoursLeft() > 0) {
					return true;
				}
				return false;
			}
			return false;
		}
		if (license.isTrial()) {
			if (sVersion.equals(version)) {
				if (license.getHoursLeft() > 0) {
					return true;
				}
				return false;
			}
			return false;
		}
	  try {
			// Unlimited licenses cover their own version and lower, compared as floats. For
			// example, "2.1" covers "2.0", but "1.10" parses as 1.1, which is below "1.9".
			// Unparsable versions give false.
			Float myVersion = new Float(sVersion);
			float myVer = myVersion.floatValue();
			Float versionToCompareTo = new Float(version);
			float compVer = versionToCompareTo.floatValue();
			if (myVer >= compVer) {
				return true;
			}
			return false;
		} catch (Exception e) {
		}
		return false;
	}
}
