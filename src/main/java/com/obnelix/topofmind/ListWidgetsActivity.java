/*
 * Hosts a WidgetListFragment, passing it a true BooleanIntentKey argument, and closes with a
 * result when onProfileSelected is called. That result holds the id under ProfileTag with
 * RESULT_OK. The back button, the toolbar arrow and the back key all simply finish.
 */
package com.obnelix.topofmind;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

public class ListWidgetsActivity extends MainActivity implements View.OnClickListener {
    Toolbar toolbar;

    public void onProfileSelected(int profileId) {
	Intent intent = new Intent();
	intent.putExtra("ProfileTag", profileId);
	setResult(RESULT_OK, intent);
	finish();

    }

    @Override
    public void onBackPressed() {
	finish();
    }

    @Override
    public void onClick(View view) {
	int id = view.getId();
	if (id == R.id.buttonListBack)
	    finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	setContentView(R.layout.list_widget_activity);

	// Set a Toolbar to replace the ActionBar.
	toolbar=findViewById(R.id.toolbar);
	setSupportActionBar(toolbar);
	actionBar=getSupportActionBar();
	TextView title = (TextView) toolbar.findViewById(R.id.title);
	title.setText(getString(R.string.chooseWidgetText));
	actionBar.setDisplayHomeAsUpEnabled(true);
	actionBar.setDisplayShowHomeEnabled(false);
	actionBar.setDisplayShowTitleEnabled(false);
	toolbar.setNavigationOnClickListener(v -> finish());
	// Pads the toolbar top by the status bar height on Lollipop and later.
	if (isLollipopOrLater)
	    toolbar.setPadding(0, app.getStatusBarHeight(), 0, 0);

	Fragment fragment = new WidgetListFragment();
	Bundle bundle = new Bundle();
	bundle.putBoolean("BooleanIntentKey", true);
	fragment.setArguments(bundle);

    	// Add the fragment
    	FragmentTransaction ft2 = this.getSupportFragmentManager().beginTransaction();
    	ft2.add(R.id.frame, fragment);
    	ft2.commit();
	loadAd();
    }

    @Override
    protected void onResume() {
	// Set before super.onResume() so the inherited resume logic sees this screen's name rather
	// than MainActivity's.
	screenName = ListWidgetsActivity.class.getSimpleName();
	super.onResume();
    }
}
