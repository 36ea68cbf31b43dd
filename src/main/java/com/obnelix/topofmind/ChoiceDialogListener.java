/*
 * Finishes the dialog activity with result code 10 when the first list item is picked and 11 for
 * the second; any other index leaves it open.
 */
package com.obnelix.topofmind;

import android.content.DialogInterface;

class ChoiceDialogListener implements DialogInterface.OnClickListener {
	final MyDialogActivity activity;

	ChoiceDialogListener(MyDialogActivity activity) {
		super();
		this.activity = activity;
	}

	// "which" is the index of the chosen list item
	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case 0:
			activity.setResult(10);
			activity.finish();
			break;

		case 1:
			activity.setResult(11);
			activity.finish();
			break;

		default:
			break;
		}
	}
}
