/*
 * Stand-in for Firebase Instance ID (com.google.firebase.iid), which is not served: a plain
 * push-service stand-in with the members the app calls. Its token is made once per process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

	/**
	 * A random UUID, unlike the library's server-issued token.
	 */
	private final String token = UUID.randomUUID().toString();

	public static FirebaseInstanceId getInstance() {
		return INSTANCE;
	}

	public String getToken() {
		return token;
	}
}
