package com.syvetia.incaseofaca;

import android.app.Application;
import android.content.Context;

/**
 * The application class: keeps the application context for the push handlers, which have none of
 * their own at hand.
 */
public class MyApplication extends Application {

	private static Context context;

	@Override
	public void onCreate() {
		super.onCreate();
		MyApplication.context = getApplicationContext();
	}

	public static Context getAppContext() {
		return MyApplication.context;
	}
}
