/*
 * Shows the debug text stored in the DebugStringPref preference and lets the user send it through
 * a share chooser. onCreate fills the text view and wires the share button to onShareClick. That
 * method reads the same preference again, so the shared text matches what is stored at click time.
 */
package com.obnelix.topofmind;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

public class ViewDebugLogActivity extends BaseActivity {

    ImageView shareButton;

    public void onShareClick(View theView) {
        String email = "developer@mail.example";
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        String debug = MyApp.getStringPref(this, "DebugStringPref", "");
        // Plain text with a fixed recipient and subject; the chooser lets any app that handles
        // ACTION_SEND take it.
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[] { email });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "DebugOutput.txt");
        emailIntent.putExtra(Intent.EXTRA_TEXT    , debug);

        startActivity(Intent.createChooser(emailIntent, "Share"));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_debug_log_layout);
        shareButton = findViewById(R.id.shareButton);
        shareButton.setOnClickListener(this::onShareClick);

        TextView debugText = findViewById(R.id.debugTextView);
        debugText.setText(MyApp.getStringPref(this, "DebugStringPref", ""));
    }
}
