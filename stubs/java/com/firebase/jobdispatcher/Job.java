/*
 * Stand-in for Firebase JobDispatcher's job (com.firebase.jobdispatcher): the JobService class to
 * run and its tag.
 */
package com.firebase.jobdispatcher;

public class Job {

	final Class<? extends JobService> service;
	final String tag;

	Job(Class<? extends JobService> service, String tag) {
		this.service = service;
		this.tag = tag;
	}

	public static class Builder {

		private Class<? extends JobService> service;
		private String tag;

		Builder() {
		}

		public Builder setService(Class<? extends JobService> service) {
			this.service = service;
			return this;
		}

		public Builder setTag(String tag) {
			this.tag = tag;
			return this;
		}

		/**
		 * Unlike the library, no check rejects a missing service or tag.
		 */
		public Job build() {
			return new Job(service, tag);
		}
	}
}
