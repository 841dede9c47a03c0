/*
 * Saves the application context in a static field during onCreate, then enables the default app
 * lock with that context.
 */
package com.syvetia.incaseofaca;

import android.app.Application;
import android.content.Context;

import com.cytenor.pinlock.AppLockManager;

/**
 * The application class: keeps the application context for the push handlers, which have none of
 * their own at hand, and sets up the PIN lock.
 */
public class MyApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		MyApplication.context = getApplicationContext();
		AppLockManager.getInstance().enableDefaultAppLock(MyApplication.context);
	}

	/**
	 * Returns null if called before onCreate has run.
	 */
	public static Context getAppContext() {
		return MyApplication.context;
	}
}
