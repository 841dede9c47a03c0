/*
 * Stores a PIN as a hash in the default shared preferences under one key, so the presence of that
 * key is what makes the app count as locked.
 */
package com.cytenor.pinlock;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The default app lock: keeps only the salted MD5 hash of the PIN in the shared preferences, under
 * BuildConfig.PASSWORD_PREFERENCE_KEY.
 */
public class DefaultAppLock extends AppLock {

	private final SharedPreferences settings;

	public DefaultAppLock(Context context) {
		settings = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static String hash(String password) {
		// Wraps the PIN in the fixed salt and secret before hashing. setPassword and
		// verifyPassword both go through this method, so changing it makes every stored PIN fail
		// to verify.
		return StringUtils.getMd5Hash(BuildConfig.PASSWORD_SALT + password + BuildConfig.PASSWORD_ENC_SECRET);
	}

	@Override
	public boolean isPasswordLocked() {
		return settings.contains(BuildConfig.PASSWORD_PREFERENCE_KEY);
	}

	@Override
	public void setPassword(String password) {
		SharedPreferences.Editor editor = settings.edit();
		if (password == null) {
			editor.remove(BuildConfig.PASSWORD_PREFERENCE_KEY);
		} else {
			editor.putString(BuildConfig.PASSWORD_PREFERENCE_KEY, hash(password));
		}
		editor.commit();
	}

	@Override
	public boolean verifyPassword(String password) {
		String stored = settings.getString(BuildConfig.PASSWORD_PREFERENCE_KEY, null);
		// A missing key gives null and therefore false, so no PIN verifies while none is set.
		return stored != null && stored.equals(hash(password));
	}
}
