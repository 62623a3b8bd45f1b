/*
 * Holds one license's company, user, product and version strings, a trial flag, a number whose
 * nonzero value marks the license as limited, and an expiry instant. The expiry is stored in
 * milliseconds since the epoch but set and read in whole hours, and getHoursLeft measures it
 * against the current hour count.
 */
package com.elviren.license;

public class License {

	private String strCompany = null;

	private String strUser = null;

	private String strProduct = null;

	private String strVersion = null;

	private boolean blnTrial = false;

	private long lngMilliSeconds = 0;

	private int intNumber = 0;

	/**
	 * Creates an empty license.
	 */
	public License() {
		this.blnTrial = false;
		this.lngMilliSeconds = 0;
		this.intNumber = 0;
	}

	public String getCompany() {
		return this.strCompany;
	}

	public void setCompany(String company) {
		this.strCompany = company;
	}

	public String getUser() {
		return this.strUser;
	}

	public void setUser(String user) {
		this.strUser = user;
	}

	public boolean isTrial() {
		return this.blnTrial;
	}

	public void setTrial(boolean trial) {
		this.blnTrial = trial;
	}

	public void setNumber(int number) {
		this.intNumber = number;
	}

	public boolean isLimited() {
		if (this.intNumber != 0) return true;
		return false;
	}

	public int getNumber() {
		return this.intNumber;
	}

	// the value is given in hours and stored in milliseconds
	public void setTimeInMillis(long hours) {
		// The argument is an absolute hour count since the epoch, not a duration; for example, 2
		// stores 7,200,000 ms. addHours passes the current hour plus an offset.
		this.lngMilliSeconds = hours * 1000 * 60 * 60;
	}

	public long getTimeInHours() {
		return this.lngMilliSeconds / (1000 * 60 * 60);
	}

	public void addHours(long hours) {
		// addHours(48) sets the expiry 48 hours after the current whole hour and replaces any
		// earlier expiry.
		setTimeInMillis(getCurrentHours() + hours);
	}

	public long getHoursLeft() {
		// Both values are truncated to whole hours, so the result reaches zero in the expiry hour
		// and goes negative after it. Callers treat only positive values as unexpired.
		return getTimeInHours() - getCurrentHours();
	}

	private static long getCurrentHours() {
		return System.currentTimeMillis() / (1000 * 60 * 60);
	}

	public String getVersion() {
		return this.strVersion;
	}

	public void setVersion(String version) {
		this.strVersion = version;
	}

	public String getProduct() {
		return this.strProduct;
	}

	public void setProduct(String product) {
		this.strProduct = product;
	}

	public String toString() {
		return "";
	}
}
