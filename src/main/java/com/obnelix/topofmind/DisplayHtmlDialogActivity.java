/*
 * Shows HTML on a dialog-style screen, taken either from a bundled asset file or from a string
 * passed in the intent. Up to three buttons also take their labels from the intent. A button is
 * hidden when its label extra is absent, and pressing one finishes the activity with result 1, 0
 * or -1.
 */
package com.obnelix.topofmind;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

public class DisplayHtmlDialogActivity extends Activity implements View.OnClickListener {
    Button positiveButton;
    Button neutralButton;
    Button negativeButton;
    WebView webView;

    @Override
    public void onClick(View view) {
        // Each button sets its own result code before finishing: positive 1, neutral 0, negative
        // -1; clicks from any other view are ignored.
        int id = view.getId();
        if (id == R.id.positiveButton) {
            setResult(1);
            finish();
        }
        if (id == R.id.neutralButton) {
            setResult(0);
            finish();
        }
        if (id == R.id.negativeButton) {
            setResult(-1);
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.displayhtmllayout);
        webView = (WebView) findViewById(R.id.htmlWebView);
        positiveButton = (Button) findViewById(R.id.positiveButton);
        neutralButton = (Button) findViewById(R.id.neutralButton);
        negativeButton = (Button) findViewById(R.id.negativeButton);

        Intent intent = getIntent();
        // The intent must carry extras with htmlDialogActionKey; any value other than
        // htmlDialogActionAsset is treated as inline HTML.
        String htmlDialogActionType = intent.getExtras().getString("htmlDialogActionKey");
        if (htmlDialogActionType.equals("htmlDialogActionAsset")) {
            String htmlAsset = intent.getExtras().getString("htmlDialogAssetKey");
            // The asset name is appended to the app's asset folder URL, so a value such as
            // help.html loads assets/help.html.
            webView.loadUrl("file:///android_asset/" + htmlAsset);
        } else {
            String htmlText = intent.getExtras().getString("htmlDialogStringKey");
            // Inline HTML is loaded with the placeholder base URL "dummy" and an empty history
            // URL.
            webView.loadDataWithBaseURL("dummy", htmlText, "text/html", "utf-8", "");
        }
        String htmlTitle = intent.getExtras().getString("htmlDialogTitleKey");
        String posTitle = intent.getExtras().getString("htmlDialogPosTitleKey");
        String neuTitle = intent.getExtras().getString("htmlDialogNeuTitleKey");
        String negTitle = intent.getExtras().getString("htmlDialogNegTitleKey");

        setTitle(htmlTitle);

        // A missing label extra hides its button, while any label that is present, even an empty
        // one, keeps the button visible.
        if (posTitle == null)
            positiveButton.setVisibility(View.GONE);
        else
            positiveButton.setText(posTitle);

        if (neuTitle == null)
            neutralButton.setVisibility(View.GONE);
        else
            neutralButton.setText(neuTitle);

        if (negTitle == null)
            negativeButton.setVisibility(View.GONE);
        else
            negativeButton.setText(negTitle);

        positiveButton.setOnClickListener(this);
        neutralButton.setOnClickListener(this);
        negativeButton.setOnClickListener(this);
    }
}
