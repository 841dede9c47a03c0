/*
 * A job that only logs its tag; returning false from onStartJob tells the dispatcher the work is
 * already finished.
 */
package com.syvetia.incaseofaca;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * The job that MyFirebaseMessagingService schedules for a data message.
 */
public class MyJobService extends JobService {

	private static final String TAG = "MyJobService";

	@Override
	public boolean onStartJob(JobParameters jobParameters) {
		Log.d(TAG, "Performing the scheduled job " + jobParameters.getTag());
		return false;
	}

	@Override
	public boolean onStopJob(JobParameters jobParameters) {
		// False asks for no retry when stopped early.
		return false;
	}
}
