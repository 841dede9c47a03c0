/*
 * A dialog fragment that shows a title and the address of a pending action, with yes and cancel
 * buttons, and reports the choice back to its host. The title and address travel in the arguments
 * bundle, so they survive the fragment being recreated. The listener is taken from the hosting
 * context in onAttach, so the host must implement ConfirmDialogListener or the cast throws
 * ClassCastException.
 */
package com.obsator.incaseof;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.obsator.incaseofcrisis.R;

/**
 * Asks the user to confirm a call, text, email or web visit before the activity that shows it
 * hands the link on to the device.
 */
public class ConfirmActionDialog extends DialogFragment {

	/** The activity that shows the dialog hears which button was pressed. */
	public interface ConfirmDialogListener {
		void onDialogPositiveClick(DialogFragment dialog);

		void onDialogNegativeClick(DialogFragment dialog);
	}

	private ConfirmDialogListener listener;

	public static ConfirmActionDialog newInstance(Activity activity, String title, String address) {
		ConfirmActionDialog dialog = new ConfirmActionDialog();
		Bundle args = new Bundle();
		// These keys are the ones onCreateDialog reads back.
		args.putString("title", title);
		args.putString("address", address);
		dialog.setArguments(args);
		return dialog;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		listener = (ConfirmDialogListener) context;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(getArguments().getString("title"))
				.setMessage(getArguments().getString("address"))
				.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Passes the fragment itself and no URL; the host keeps the pending
						// action, so the dialog carries no action of its own.
						listener.onDialogPositiveClick(ConfirmActionDialog.this);
					}
				})
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onDialogNegativeClick(ConfirmActionDialog.this);
					}
				})
				.create();
	}
}
