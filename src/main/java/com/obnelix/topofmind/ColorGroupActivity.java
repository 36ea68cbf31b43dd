/*
 * Screen showing the main activity layout, with screenName set to this class's name for
 * BaseActivity.
 */
package com.obnelix.topofmind;

import android.os.Bundle;

public class ColorGroupActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainactivity_layout);
		screenName = ColorGroupActivity.class.getSimpleName();
	}
}
