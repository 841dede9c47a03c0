/*
 * Drives a four-digit PIN keypad. onCreate binds the four field views and wires each digit button
 * to enterDigit with its own digit, along with the erase and reset buttons. The four TextViews are
 * the only state: enterDigit fills the first empty field and eraseDigit clears the last filled
 * one, so digits always stay packed from the left. When the fourth field gets its digit, the
 * subclass's onPinLockInserted runs. Nothing here clears the fields after a full entry.
 */
package com.cytenor.pinlock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The passcode keypad screen: each digit fills the next of the four PIN fields, erase clears the
 * last one, and the fourth digit hands the PIN to onPinLockInserted.
 */
public abstract class AbstractPasscodeKeyboardActivity extends Activity {

	protected TextView pinCodeField1;
	protected TextView pinCodeField2;
	protected TextView pinCodeField3;
	protected TextView pinCodeField4;
	protected TextView topMessage;

	/**
	 * Index i holds the id of the button for digit i, and onCreate relies on this order to turn
	 * the index into the digit string.
	 */
	private static final int[] DIGIT_BUTTONS = { R.id.button0, R.id.button1, R.id.button2, R.id.button3,
			R.id.button4, R.id.button5, R.id.button6, R.id.button7, R.id.button8, R.id.button9 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.app_passcode_keyboard);

		topMessage = (TextView) findViewById(R.id.top_message);
		pinCodeField1 = (TextView) findViewById(R.id.pincode_1);
		pinCodeField2 = (TextView) findViewById(R.id.pincode_2);
		pinCodeField3 = (TextView) findViewById(R.id.pincode_3);
		pinCodeField4 = (TextView) findViewById(R.id.pincode_4);

		for (int i = 0; i < DIGIT_BUTTONS.length; i++) {
			// Captured as a final copy on each pass, so every listener keeps its own digit rather
			// than sharing the loop index.
			final String digit = Integer.toString(i);
			findViewById(DIGIT_BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					enterDigit(digit);
				}
			});
		}
		findViewById(R.id.button_erase).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				eraseDigit();
			}
		});
		findViewById(R.id.resetPassword).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onForgetPIN();
			}
		});
	}

	/**
	 * Builds a new array on each call, in left-to-right order; enterDigit and eraseDigit scan it
	 * from opposite ends.
	 */
	private TextView[] fields() {
		return new TextView[] { pinCodeField1, pinCodeField2, pinCodeField3, pinCodeField4 };
	}

	private void enterDigit(String digit) {
		TextView[] fields = fields();
		for (int i = 0; i < fields.length; i++) {
			if (fields[i].getText().length() == 0) {
				fields[i].setText(digit);
				// Only the digit that lands in the last field triggers the callback. For example,
				// pressing 7 with fields "1","2","3","" fills field four and calls
				// onPinLockInserted. If all four fields are already full, the press is ignored.
				if (i == fields.length - 1) {
					onPinLockInserted();
				}
				return;
			}
		}
	}

	private void eraseDigit() {
		TextView[] fields = fields();
		// Scans from the right so the most recent digit goes first; when every field is empty it
		// does nothing.
		for (int i = fields.length - 1; i >= 0; i--) {
			if (fields[i].getText().length() > 0) {
				fields[i].setText("");
				return;
			}
		}
	}

	/** Shows that the PIN was wrong and shakes the PIN fields. */
	protected void showPasswordError(int attempts) {
		Toast.makeText(this, R.string.passcode_wrong_passcode, Toast.LENGTH_SHORT).show();
		findViewById(R.id.pin_code_row).startAnimation(AnimationUtils.loadAnimation(this, R.anim.shake));
	}

	/** Called once the fourth digit is in. */
	protected abstract void onPinLockInserted();

	/** Called when the user asks to reset a forgotten PIN. */
	protected abstract void onForgetPIN();
}
