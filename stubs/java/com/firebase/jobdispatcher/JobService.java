/*
 * Stand-in for Firebase JobDispatcher's JobService base (com.firebase.jobdispatcher): a started
 * service that hands each job it is given to onStartJob.
 */
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {

	static final String EXTRA_TAG = "tag";

	public abstract boolean onStartJob(JobParameters job);

	public abstract boolean onStopJob(JobParameters job);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
		onStartJob(new JobParameters() {
			@Override
			public String getTag() {
				return tag;
			}
		});
		return START_NOT_STICKY;
	}

	/**
	 * Returns no binder; the library's JobService returns one that the driver binds to.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
