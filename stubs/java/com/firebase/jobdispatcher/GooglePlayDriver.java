/*
 * Stand-in for Firebase JobDispatcher's driver (com.firebase.jobdispatcher), which is not served:
 * it holds the context that scheduled jobs run in.
 */
package com.firebase.jobdispatcher;

import android.content.Context;

/**
 * Only stores the context; the library's driver talks to Google Play services.
 */
public class GooglePlayDriver {

	final Context context;

	public GooglePlayDriver(Context context) {
		this.context = context;
	}
}
