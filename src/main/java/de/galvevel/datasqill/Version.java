/*
 * Holds fixed build metadata for the application as constants (title, version, vendor identity,
 * commit timestamp and commit hash) and exposes each one through a static getter, so no instance
 * is ever needed.
 */
package de.galvevel.datasqill;

/**
 * DataSQill Gui Version definition class.
 */
public class Version {
	private static final String TITLE = "datasqill-gui";
	private static final String VERSION = "5.3.1.0.1";
	private static final String VENDOR_ID = "de.galvevel";
	private static final String VENDOR = "GalveVel GmbH";
	private static final String DATE_TIME = "2026-11-13 11:07:17";
	/**
	 * Takes at most the first four characters of DATE_TIME, which is the year for a timestamp that
	 * starts with a four-digit year; a null DATE_TIME gives an empty string, and a value shorter
	 * than four characters is kept whole.
	 */
	private static final String YEAR = DATE_TIME == null ? "" : DATE_TIME.substring(0, Math.min(4, DATE_TIME.length()));
	private static final String HASH = "ce41db5c1d9227e3808066270d28bfbccd509fc9";
	
	public static String getCommitDateTime() {
		return DATE_TIME;
	}
	
	public static String getCommitYear() {
		return YEAR;
	}
	
	public static String getCommitHash() {
		return HASH;
	}

	public static String getTitle() {
		return TITLE;
	}

	public static String getVersion() {
		return VERSION;
	}

	public static String getVendorId() {
		return VENDOR_ID;
	}

	public static String getVendor() {
		return VENDOR;
	}
}
