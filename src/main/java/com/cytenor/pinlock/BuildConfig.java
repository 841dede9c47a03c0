package com.cytenor.pinlock;

public final class BuildConfig {
	public final static boolean DEBUG = true;
	public final static String PASSWORD_PREFERENCE_KEY = "test";
	public final static String PASSWORD_ENC_SECRET = "test";
	public final static int PASSWORD_SALT = 0;
}
