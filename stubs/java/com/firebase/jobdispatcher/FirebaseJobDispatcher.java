/*
 * Stand-in for Firebase JobDispatcher (com.firebase.jobdispatcher), which is not served: schedule
 * runs the job at once by starting its JobService in the driver's context.
 */
package com.firebase.jobdispatcher;

import android.content.Intent;

public class FirebaseJobDispatcher {

	public static final String ACTION_EXECUTE = "com.firebase.jobdispatcher.ACTION_EXECUTE";
	public static final int SCHEDULE_RESULT_SUCCESS = 0;

	private final GooglePlayDriver driver;

	public FirebaseJobDispatcher(GooglePlayDriver driver) {
		this.driver = driver;
	}

	public Job.Builder newJobBuilder() {
		return new Job.Builder();
	}

	/**
	 * Starts the service at once and always succeeds; the library schedules via its driver.
	 */
	public int schedule(Job job) {
		Intent intent = new Intent(ACTION_EXECUTE).setClass(driver.context, job.service);
		intent.putExtra(JobService.EXTRA_TAG, job.tag);
		driver.context.startService(intent);
		return SCHEDULE_RESULT_SUCCESS;
	}
}
