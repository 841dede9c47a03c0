/*
 * Keeps one process-wide holder of the active AppLock. getCurrentAppLock returns null until
 * enableDefaultAppLock has run, and each later call replaces the lock with a new DefaultAppLock.
 */
package com.cytenor.pinlock;

import android.content.Context;

/**
 * Holds the app lock in use; the application sets up the default one at start.
 */
public class AppLockManager {

	private static final AppLockManager instance = new AppLockManager();

	private AppLock currentAppLock;

	public static AppLockManager getInstance() {
		return instance;
	}

	public void enableDefaultAppLock(Context context) {
		currentAppLock = new DefaultAppLock(context);
	}

	public AppLock getCurrentAppLock() {
		return currentAppLock;
	}
}
