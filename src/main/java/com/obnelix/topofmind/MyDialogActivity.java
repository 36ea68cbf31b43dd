/*
 * Shows a dialog described by the extras of its launch intent: dialogTypeKey picks the kind, and
 * the title and message keys supply its text. twoButtonYesNo gives a Yes/No prompt handled by
 * ExitDialogListener. multi gives a list of the choicesKey entries handled by
 * ChoiceDialogListener. Any other type shows nothing.
 */
package com.obnelix.topofmind;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

public class MyDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent intent;
        String dialogType = null;
        String dialogTitle = null;
        String dialogMessage = null;

        intent = getIntent();
        // The intent must carry extras and a dialogTypeKey, or the lookups below throw.
        dialogType = intent.getExtras().getString("dialogTypeKey");
        dialogTitle = intent.getExtras().getString("dialogTitleKey");
        dialogMessage = intent.getExtras().getString("dialogMessageKey");

        if (dialogType.equals("twoButtonYesNo")) {
            AlertDialog.Builder builder = null;
            DialogInterface.OnClickListener dialogClickListener = new ExitDialogListener(this);
            builder = new AlertDialog.Builder(this);
            // With message Buy milk and title Delete?, the text reads 'Buy milk', then a blank
            // line, then Delete?.
            builder.setMessage("'" + dialogMessage + "'" + "\n\n" + dialogTitle)
                    .setPositiveButton("Yes", dialogClickListener)
                    .setNegativeButton("No", dialogClickListener)
                    .show();
        }
        else if (dialogType.equals("multi")) {
            String[] choices = intent.getExtras().getStringArray("choicesKey");

            AlertDialog.Builder builder = null;
            DialogInterface.OnClickListener itemListener = new ChoiceDialogListener(this);
            builder = new AlertDialog.Builder(this);
            builder.setTitle(dialogTitle);
            builder.setItems(choices, itemListener);
            builder.show();
        }
    }
}
