/*
 * Robolectric tests that drive PasscodeManagePasswordActivity by clicking its keypad buttons, then
 * check whether it is finishing, its result code, its toasts and the current AppLock from
 * AppLockManager. Each test builds the activity through start with a type extra: type 0 is driven
 * through the enter-twice flow, 2 through change and repeated failure, and 3 through verify and
 * reset. The lock is shared singleton state, so tests that need an existing PIN store it first
 * with setPassword.
 */
package com.cytenor.pinlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The PIN keypad, started as SettingsActivity starts it. */
@RunWith(RobolectricTestRunner.class)
public class PasscodeManagePasswordActivityTest {

	/**
	 * Indexed by digit value, so DIGITS[7] is the id of button7; type relies on this order.
	 */
	private static final int[] DIGITS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3, R.id.button4,
			R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	private static AppLock lock() {
		return AppLockManager.getInstance().getCurrentAppLock();
	}

	private static Activity start(int type) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), PasscodeManagePasswordActivity.class);
		i.putExtra("type", type);
		i.putExtra("data", "none");
		// setup() runs the activity through create, start and resume, so the keypad can be clicked
		// at once.
		return Robolectric.buildActivity(PasscodeManagePasswordActivity.class, i).setup().get();
	}

	private static void type(Activity a, String pin) {
		for (char c : pin.toCharArray()) {
			// For '7', c - '0' is 7, which picks button7; a non-digit character would index
			// outside the array and throw.
			a.findViewById(DIGITS[c - '0']).performClick();
		}
	}

	private static String wrongPin() {
		return RuntimeEnvironment.getApplication().getString(R.string.passcode_wrong_passcode);
	}

	@Test
	public void setPinTwiceLocksTheApp() {
		Activity a = start(0);
		type(a, "1234");
		// Four digits complete only the first entry, so the activity stays open for the confirming
		// entry.
		assertFalse(a.isFinishing());
		type(a, "1234");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(lock().isPasswordLocked());
		assertTrue(lock().verifyPassword("1234"));
		assertFalse(lock().verifyPassword("4321"));
	}

	@Test
	public void mismatchedPinStartsOver() {
		Activity a = start(0);
		type(a, "1234");
		// The second entry differs from the first, so the wrong-passcode toast shows, no PIN is
		// stored and the flow starts over with the next two entries.
		type(a, "5678");
		assertFalse(a.isFinishing());
		assertEquals(wrongPin(), ShadowToast.getTextOfLatestToast());
		assertFalse(lock().isPasswordLocked());
		type(a, "5678");
		type(a, "5678");
		assertTrue(lock().verifyPassword("5678"));
	}

	@Test
	public void keypadFillsAndErasesFields() {
		Activity a = start(0);
		type(a, "12");
		a.findViewById(R.id.button_erase).performClick();
		type(a, "9");
		// Typing 1, 2, erase, 9 leaves 1 and 9: erase empties the last filled field and the next
		// digit fills it again.
		assertEquals("1", ((TextView) a.findViewById(R.id.pincode_1)).getText().toString());
		assertEquals("9", ((TextView) a.findViewById(R.id.pincode_2)).getText().toString());
		assertEquals("", ((TextView) a.findViewById(R.id.pincode_3)).getText().toString());
	}

	@Test
	public void changePinNeedsTheOldOne() {
		lock().setPassword("1111");
		Activity a = start(2);
		// The old PIN comes first, then the new one twice.
		type(a, "1111");
		type(a, "2222");
		type(a, "2222");
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(lock().verifyPassword("2222"));
		assertFalse(lock().verifyPassword("1111"));
	}

	@Test
	public void threeWrongPinsClearThePin() {
		lock().setPassword("1111");
		Activity a = start(2);
		type(a, "9999");
		type(a, "9999");
		assertFalse(a.isFinishing());
		type(a, "9999");
		assertTrue(a.isFinishing());
		// The third wrong entry finishes the activity with result code 1 rather than RESULT_OK and
		// removes the stored PIN.
		assertEquals(1, shadowOf(a).getResultCode());
		assertFalse(lock().isPasswordLocked());
	}

	@Test
	public void verifyKeepsThePin() {
		lock().setPassword("1111");
		Activity a = start(3);
		// 1211 differs from 1111 in one digit, which is enough for a rejection that keeps the
		// activity open.
		type(a, "1211");
		assertFalse(a.isFinishing());
		assertEquals(wrongPin(), ShadowToast.getTextOfLatestToast());
		type(a, "1111");
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertTrue(lock().verifyPassword("1111"));
	}

	@Test
	public void confirmedResetClearsThePin() {
		lock().setPassword("1111");
		Activity a = start(3);
		a.findViewById(R.id.resetPassword).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Drains the main looper so work posted by the dialog's click runs before the checks.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertEquals(1, shadowOf(a).getResultCode());
		assertFalse(lock().isPasswordLocked());
	}

	@Test
	public void pinSurvivesRestartAsAHashOnly() {
		lock().setPassword("4321");
		// A new DefaultAppLock reads the PIN back from default shared preferences, as after a
		// process restart.
		AppLock restarted = new DefaultAppLock(RuntimeEnvironment.getApplication());
		assertTrue(restarted.isPasswordLocked());
		assertTrue(restarted.verifyPassword("4321"));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		String stored = prefs.getString(BuildConfig.PASSWORD_PREFERENCE_KEY, null);
		// The stored value is a 32-character string that differs from the PIN itself.
		assertEquals(32, stored.length());
		assertNotEquals("4321", stored);
	}
}
