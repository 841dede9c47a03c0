/*
 * Drives a four-digit PIN keypad through one of four flows picked by the integer "type" extra:
 * setting a new PIN with a confirming second entry, authenticating, changing the PIN, and
 * verifying without change. onCreate reads the extras and sets up the prompt and the reset
 * control. Each completed entry reaches onPinLockInserted, which joins the four fields, clears
 * them and acts on the current type. Results go back to the caller with the "data" extra echoed,
 * as RESULT_OK, RESULT_CANCELED or RESULT_FIRST_USER, while the current app lock's password is set
 * or cleared through AppLockManager. The change flow reuses the set flow by switching type to 0
 * after a correct entry.
 */
package com.cytenor.pinlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

@SuppressLint("NewApi") 

public class PasscodeManagePasswordActivity extends AbstractPasscodeKeyboardActivity {

	/**
	 * Stays -1 when the extra is missing, which matches no switch case, so entries are then
	 * cleared and ignored.
	 */
	private int type = -1;
	private String pubuuid = null;
	/**
	 * Holds the first entry of the set flow until the second arrives; null means the next entry is
	 * a first entry.
	 */
	private String unverifiedPasscode = null;
	/**
	 * Counts wrong entries in the change and verify flows; the third wrong entry ends the
	 * activity.
	 */
	private int attemptsCount = 0;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			this.type = extras.getInt("type", -1);
			this.pubuuid = extras.getString("data", null);
		}
		
		// type 0: set a new password
		if (this.type == 0) {
			((TextView) this.findViewById(R.id.top_message)).setText(R.string.passcode_set_passcode);
			// The reset option is offered only in flows that check an existing PIN.
			findViewById(R.id.resetPassword).setVisibility(View.GONE);
		} else {
			findViewById(R.id.resetPassword).setVisibility(View.VISIBLE);
		}
		this.attemptsCount = 0;
	}

	/**
	 * On confirmation the lock password is cleared and RESULT_FIRST_USER is returned with the
	 * "data" extra; declining leaves the activity open on the keypad.
	 */
	@Override
	protected void onForgetPIN() {
		// ask if user is sure they want to signout
		new AlertDialog.Builder(this)
        .setTitle("Confirm Reset PIN")
        .setMessage("For your security you will be signed out of your account. Set the new PIN after you sign into your acount again")
        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        // Called when they confirm the signout
		    	AppLockManager.getInstance().getCurrentAppLock().setPassword(null);
				Intent resultData = new Intent();
				resultData.putExtra("data", pubuuid);
		    	setResult(RESULT_FIRST_USER, resultData);
		    	// unlock the password
				AppLockManager.getInstance().getCurrentAppLock().setPassword(null);
		    	finish();
		    }
		})
		.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
		        // Called when the user does not want to sign out 
		    }
		})
		.setIcon(android.R.drawable.ic_dialog_alert)
		.show();
	}

	@Override
	protected void onPinLockInserted() {
		// Field order defines the PIN string: entries 1, 2, 3, 4 give "1234".
		String passLock = pinCodeField1.getText().toString()+pinCodeField2.getText().toString()+pinCodeField3.getText().toString()+pinCodeField4.getText();

		// Clearing before branching means every outcome, including a failed entry, leaves empty
		// fields with focus on the first one.
		pinCodeField1.setText(""); pinCodeField2.setText(""); pinCodeField3.setText(""); pinCodeField4.setText("");
		pinCodeField1.requestFocus();
		
		
		Intent resultData;
		switch (this.type) {
			case 0: { // set a new password
				if (this.unverifiedPasscode == null) {
					((TextView) this.findViewById(R.id.top_message)).setText(R.string.passcode_re_enter_passcode);
					// The prompt now asks for the same PIN again; nothing is stored until both
					// entries match.
					this.unverifiedPasscode = passLock;
				} else {
					if (passLock.equals(this.unverifiedPasscode)) {
						resultData = new Intent();
						resultData.putExtra("data", this.pubuuid);
						setResult(Activity.RESULT_OK, resultData);
						AppLockManager.getInstance().getCurrentAppLock().setPassword(passLock);
						finish();
					} else {
						// start over, password did not match
						this.unverifiedPasscode = null;
						this.topMessage.setText(R.string.passcode_enter_passcode);
                        showPasswordError(1);
					}
				}
			} break;
			case 1: { // authenticate
				if (AppLockManager.getInstance().getCurrentAppLock().verifyPassword(passLock)) {
					resultData = new Intent();
					resultData.putExtra("data", this.pubuuid);
					setResult(Activity.RESULT_OK, resultData);
					// unlock the password
					AppLockManager.getInstance().getCurrentAppLock().setPassword(null);
					finish();
				} else {
					// A failed authentication records RESULT_CANCELED but does not finish, so the
					// user can retry; a later success overwrites this result.
					resultData = new Intent();
					resultData.putExtra("data", this.pubuuid);
					setResult(Activity.RESULT_CANCELED, resultData);
				}
			} break;
			case 2: { // change the password
				if (AppLockManager.getInstance().getCurrentAppLock().verifyPassword(passLock)) {
					// let user set new password
					this.topMessage.setText(R.string.passcode_enter_new_passcode);
					// From here the next two entries run through case 0; unverifiedPasscode is
					// still null because this flow never sets it.
					this.type = 0;
					findViewById(R.id.resetPassword).setVisibility(View.GONE);
				} else {
					this.attemptsCount ++;
                    showPasswordError(this.attemptsCount);
					// Example: the first and second wrong entries only show an error; the third
					// makes the count 3, which is above 2, so the caller gets RESULT_FIRST_USER
					// and the password is cleared.
					if (this.attemptsCount>2) {
						// password reset
						resultData = new Intent();
						resultData.putExtra("data", this.pubuuid);
						setResult(RESULT_FIRST_USER, resultData);
						// unlock the password
						AppLockManager.getInstance().getCurrentAppLock().setPassword(null);
						finish();
						this.attemptsCount = 0;
					}
				}
			} break;
			// Unlike case 1, success leaves the stored password in place and failures are counted
			// toward a reset.
			case 3: { // verify without changing the password
				if (AppLockManager.getInstance().getCurrentAppLock().verifyPassword(passLock)) {
					resultData = new Intent();
					resultData.putExtra("data", this.pubuuid);
					setResult(Activity.RESULT_OK, resultData);
					finish();
				} else {
					this.attemptsCount ++;
                    showPasswordError(this.attemptsCount);
					if (this.attemptsCount>2) {
						// password reset
						resultData = new Intent();
						resultData.putExtra("data", this.pubuuid);
						setResult(RESULT_FIRST_USER, resultData);
						// unlock the password
						AppLockManager.getInstance().getCurrentAppLock().setPassword(null);
						finish();
						this.attemptsCount = 0;
					}
				}
			} break;			
			
		}// end switch type

	}
	



}
