/*
 * Shows help for the screen named in the STRING_KEY extra. When a network is connected it loads
 * the online page, otherwise a bundled asset copy with an offline notice. The toolbar replaces the
 * action bar and displays the chosen title. A products listener registered in onCreate updates the
 * paid state, app name text and icon, then loads an ad, and billing is started on every resume.
 */
package com.obnelix.topofmind;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.obnelix.topofmind.billing.BillingHelper;

import java.util.LinkedHashMap;

public class InstructionsActivity extends BaseActivity implements View.OnClickListener {
    Toolbar toolbar;
    WebView helpWebView;
    TextView offlineView;
    TextView doneButton;
    String helpUrl, localHelpUrl;

    @Override
    public void onClick(View view) {
	int id = view.getId();
	if (id == R.id.buttonDone)
	    finish();

	if (id == R.id.removeAdsX)
	    openStore();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	setContentView(R.layout.instructions_layout);

	toolbar=findViewById(R.id.toolbar);
	setSupportActionBar(toolbar);
	actionBar = getSupportActionBar();
	TextView title = (TextView) toolbar.findViewById(R.id.title);
	actionBar.setDisplayHomeAsUpEnabled(true);
	actionBar.setDisplayShowHomeEnabled(false);
	actionBar.setDisplayShowTitleEnabled(false);

	// Pads the toolbar top by the status bar height on Lollipop and later.
	if (isLollipopOrLater)
	    toolbar.setPadding(0, app.getStatusBarHeight(), 0, 0);

	helpWebView = (WebView) findViewById(R.id.webview);
	WebSettings webSettings = helpWebView.getSettings();
	webSettings.setBuiltInZoomControls(true);
	offlineView = (TextView) findViewById(R.id.offLineView);
	doneButton = (TextView) findViewById(R.id.buttonDone);
	doneButton.setOnClickListener(this);
	doneButton.setBackgroundDrawable(MyApp.createClickDrawable(R.color.BACKGROUND_COLOR));
	adImageView = (ImageView) findViewById(R.id.removeAdsX);
	adImageView.setOnClickListener(this);
	adImageView.setBackgroundDrawable(MyApp.createClickDrawable(R.drawable.remove_ads_background));
	// Uses the paid state known at creation; the products listener below does not change this
	// view's visibility.
	if (isPlus)
	    adImageView.setVisibility(View.GONE);
	Intent intent = getIntent();
	// Requires extras with STRING_KEY; only the four screen names below set the URLs and the
	// title.
	String activityType = intent.getExtras().getString("STRING_KEY");
	if (activityType.equals("MainActivity")) {
	    helpUrl = "https://apps.example/mobile/apps/AGNW/MainActivity.html";
	    localHelpUrl = "file:///android_asset/MainActivity.html";
	    setTitle(getString(R.string.instructions));
	}
	if (activityType.equals("EditNoteActivity")) {
	    helpUrl = "https://apps.example/mobile/apps/AGNW/EditNoteActivity.html";
	    localHelpUrl = "file:///android_asset/EditNoteActivity.html";
	    setTitle(getString(R.string.instructions) + " - " + getString(R.string.editNoteText));
	}
	if (activityType.equals("EditWidgetActivity")) {
	    helpUrl = "https://apps.example/mobile/apps/AGNW/EditWidgetActivity.html";
	    localHelpUrl = "file:///android_asset/EditWidgetActivity.html";
	    setTitle(getString(R.string.instructions) + " - " + getString(R.string.editWidgetText));
	}
	if (activityType.equals("ColorActivity")) {
	    helpUrl = "https://apps.example/mobile/apps/AGNW/ColorActivity.html";
	    localHelpUrl = "file:///android_asset/ColorActivity.html";
	    setTitle(getString(R.string.instructions) + " - " + getString(R.string.colorGroupTitleText));
	}
	// The toolbar shows this page's title; the action bar's own title is hidden.
	title.setText(getTitle());
	// Connectivity is checked once here, and the page does not switch if the network state changes
	// later.
	if (app.isNetworkConnected()) {
	    helpWebView.loadUrl(helpUrl);
	    offlineView.setVisibility(View.GONE);
	} else {
	    helpWebView.loadUrl(localHelpUrl);
	    offlineView.setVisibility(View.VISIBLE);
	}

	// Replaces whatever listener the app held, so product results now update this screen.
	app.listener = new MyApp.ProductsListener() {
	    @Override
	    public void onProductsReady(LinkedHashMap<String,
					MyApp.InAppProduct> products,
					BillingHelper billingHelper) {

		InstructionsActivity.this.products = products;
		InstructionsActivity.this.billingClient = billingHelper;
		// updateProductStates decides whether the paid version is owned, and the pending text and
		// action bar icon follow that result.
		InstructionsActivity.this.isPlus = app.updateProductStates(products);
		if (InstructionsActivity.this.isPlus) {
		    pendingText = getResources().getString(R.string.app_name_plus);
		    actionBar.setIcon(getResources().getDrawable(R.drawable.icon_plus));
		} else {
		    InstructionsActivity.this.pendingText = getResources().getString(R.string.app_name);
		    actionBar.setIcon(getResources().getDrawable(R.drawable.icon));
		}
		loadAd();
	    }

	};

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	// Returns true without inflating any menu items.
	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	super.onOptionsItemSelected(item);
	 switch (item.getItemId()) {
	     // action bar home button
	    case android.R.id.home:
		finish();
		break;
	 }
	 // Returns false even after finishing on the home button.
	 return false;
    }    

    

    @Override
    protected void onResume() {
	// Set before super.onResume() so the base class sees this screen's name during its resume.
	screenName = InstructionsActivity.class.getSimpleName();
	super.onResume();
	app.initBilling();
	}

    @Override
    protected void onStop() {
	super.onStop();
    }

}
