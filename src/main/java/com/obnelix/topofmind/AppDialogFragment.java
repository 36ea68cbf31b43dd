/*
 * Builds every dialog the app shows from one fragment, choosing the content by the int type stored
 * in its arguments. newInstance copies the caller's Bundle and adds that type; onCreateDialog
 * reads both back, takes a MyApp.WidgetOptions from key "d" for the option-driven types, and wires
 * each button to a method on the hosting BaseActivity. Only the welcome or hint type can add a
 * checkbox, and onDismiss turns a ticked box into a stored false preference under a key taken from
 * the same options.
 */
package com.obnelix.topofmind;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/*
 * The app's dialogs, by type:
 * 6 = choose the debug files to send, 10 = info page (limits, Plus, About),
 * 11 = background preview with Buy, 12 = storage permission explanation,
 * 13 = backup failed, 14 = storage permission denied, 111 = welcome and hints.
 */
public class AppDialogFragment extends DialogFragment {

    // Set on hint dialogs for the "don't show again" choice
    CheckBox dontShowAgain;

    /* Creates a dialog of the given type with its data. Type and data are
     * kept in the arguments and the host is reached through getActivity(),
     * so both survive the activity being recreated. */
    public static AppDialogFragment newInstance(int type, Bundle data,
                                                BaseActivity host) {
        // Copying leaves the caller's Bundle without the type key that is added next.
        Bundle arguments = new Bundle(data);
        arguments.putInt("DialogTypeKey", type);

        AppDialogFragment dialogFragment = new AppDialogFragment();
        dialogFragment.setArguments(arguments);
        return dialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The cast assumes every host extends BaseActivity, since the button actions below call
        // its methods.
        final BaseActivity host = (BaseActivity) getActivity();
        Bundle data = getArguments();
        // Options passed by showMaxLimitDialog, showUpgradeDialog and showWelcomeDialog
        final MyApp.WidgetOptions d = (MyApp.WidgetOptions) data.getSerializable("d");
        AlertDialog.Builder builder = new AlertDialog.Builder(host);

        // A type with no case leaves the builder untouched, so the dialog is created with no
        // title, message or buttons.
        switch (data.getInt("DialogTypeKey")) {
            case 6: { // Debug files: debug log, settings, database
                // All three start unchecked; the array is shared by both listeners, so Send passes
                // whichever boxes are ticked at the moment it is pressed, indexed in the order of
                // R.array.debugFileChoices.
                final boolean[] fileSwitches = new boolean[3];
                builder.setTitle(R.string.sendDebugFiles)
                        .setMultiChoiceItems(R.array.debugFileChoices, fileSwitches,
                                (dialog, which, isChecked) -> fileSwitches[which] = isChecked)
                        .setPositiveButton(R.string.buttonSend,
                                (dialog, which) -> host.sendDebugEmail(fileSwitches))
                        .setNegativeButton(R.string.buttonCancel, null);
                break;
            }
            case 10: { // Info page with one button
                WebView webView = new WebView(host);
                // textColor names an asset page, otherwise backgroundName holds the HTML
                if (d.textColor != null) {
                    // The asset path is textColor appended to the assets root, so textColor must
                    // be a file name inside the APK's assets.
                    webView.loadUrl("file:///android_asset/" + d.textColor);
                } else {
                    // A null base URL with text/html and utf-8 renders backgroundName as inline
                    // HTML.
                    webView.loadDataWithBaseURL(null, d.backgroundName,
                            "text/html", "utf-8", null);
                }
                // The single button is labelled with fontName; with any sortIndex other than 1 it
                // only closes the dialog.
                builder.setTitle(d.name)
                        .setView(webView)
                        .setPositiveButton(d.fontName, (dialog, which) -> {
                            // sortIndex 1: the button opens the store
                            if (d.sortIndex == 1) {
                                host.openStore();
                                // Close the activity after the action if asked to
                                if (d.visible) {
                                    host.finish();
                                }
                            }
                        });
                break;
            }
            case 11: { // Preview of a background, which can be bought while locked
                // d.size is used here as a layout resource id, inflated without a parent.
                View preview = host.getLayoutInflater().inflate(d.size, null, false);
                TextView previewText = (TextView) preview.findViewById(R.id.TextWidgetView);
                // A layout lacking that view id is still shown, just without the text.
                if (previewText != null) {
                    previewText.setText(d.backgroundName);
                }
                builder.setTitle(d.name)
                        .setView(preview)
                        .setNegativeButton(R.string.buttonExit, null);
                // enabled: the background is still locked
                if (d.enabled) {
                    builder.setPositiveButton(R.string.buttonBuy,
                            (dialog, which) -> host.launchPurchase(d.style));
                }
                break;
            }
            case 12: { // Why the storage permission is needed: {explanation, permission}
                // The array needs at least two entries: index 0 is shown as the message and index
                // 1 is handed to requestPermission when OK is pressed.
                final String[] explanation = data.getStringArray("StringArrayIntentKey");
                builder.setMessage(explanation[0])
                        .setPositiveButton(android.R.string.ok,
                                (dialog, which) -> host.requestPermission(explanation[1]))
                        .setNegativeButton(R.string.buttonCancel, null);
                break;
            }
            case 13: { // Reason of the failed backup
                // The message is whatever string the caller placed under STRING_KEY.
                builder.setMessage(data.getString("STRING_KEY"))
                        .setPositiveButton(android.R.string.ok, null);
                break;
            }
            case 14: { // Storage permission denied for good: only the app settings can grant it
                builder.setMessage(R.string.storageDeniedText)
                        .setPositiveButton(R.string.action_settings,
                                (dialog, which) -> host.openAppSettings())
                        .setNegativeButton(R.string.buttonCancel, null);
                break;
            }
            case 111: { // Welcome message or hint
                // name, backgroundName and fontName become title, message and button label; the
                // button only closes the dialog.
                builder.setTitle(d.name)
                        .setMessage(d.backgroundName)
                        .setPositiveButton(d.fontName, null);
                // Hints can be turned off for good
                if (d.isDefault) {
                    // The field stays null for every other type and for welcome messages, so
                    // onDismiss writes nothing for them.
                    dontShowAgain = new CheckBox(host);
                    dontShowAgain.setText(R.string.dontShowAgainText);
                    builder.setView(dontShowAgain);
                }
                break;
            }
        }

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Store the "don't show again" choice under the hint's preference key
        if (dontShowAgain != null && dontShowAgain.isChecked()) {
            // The options are read again from the arguments, because only the checkbox is kept as
            // a field.
            MyApp.WidgetOptions d = (MyApp.WidgetOptions) getArguments().getSerializable("d");
            // d.alignment serves as the preference key; false is written only when the box is
            // ticked, and an unticked box leaves the preference as it was.
            MyApp.putBooleanPref(dontShowAgain.getContext(), d.alignment, false);
        }
    }
}
