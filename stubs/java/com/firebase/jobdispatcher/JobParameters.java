/*
 * Stand-in for Firebase JobDispatcher's job parameters (com.firebase.jobdispatcher).
 */
package com.firebase.jobdispatcher;

public interface JobParameters {

	String getTag();
}
