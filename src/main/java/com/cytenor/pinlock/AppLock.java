package com.cytenor.pinlock;

/**
 * An app lock: holds the PIN that locks the app, if one is set.
 */
public abstract class AppLock {

	/** True while a PIN is set. */
	public abstract boolean isPasswordLocked();

	/** Sets the PIN, or clears it when password is null. */
	public abstract void setPassword(String password);

	/** True when password is the PIN that is set. */
	public abstract boolean verifyPassword(String password);
}
