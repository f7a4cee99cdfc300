package com.galnolia.restoredeleted.callslog.callhistory.tracker;

/**
 * {@link AppConfig}
 * <p>
 * Preference keys shared across the application.
 */
public class AppConfig {

	/**
	 * Keys for SharedPreferences entries; every reader and writer must use these exact strings.
	 */
	public static final String PREF_KEY_IS_LOCKED = "isLocked";
	public static final String PREF_KEY_PASSWORD = "password";
	public static final String PREF_KEY_APPLICATION_BACKGROUND = "background";
}
