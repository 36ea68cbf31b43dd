/*
 * Finishes the dialog activity with result 101 when the positive button is pressed and 100 for the
 * negative one; any other button, such as neutral, leaves it open.
 */
package com.obnelix.topofmind;

import android.content.DialogInterface;

class ExitDialogListener implements DialogInterface.OnClickListener {
	final MyDialogActivity activity;

	ExitDialogListener(MyDialogActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			activity.setResult(101);
			activity.finish();
			break;

		case DialogInterface.BUTTON_NEGATIVE:
			activity.setResult(100);
			activity.finish();
			break;

		default:
			break;
		}
	}
}
