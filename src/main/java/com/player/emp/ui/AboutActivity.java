package com.player.emp.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.player.emp.R;

/**
 * Shows an About screen. Back always opens the main player screen instead of returning to the
 * previous one, and closes this screen.
 */
public class AboutActivity extends NavigationBaseActivity {

	private Context appContext;

	@Override
	public void onBackPressed() {
		Intent i = new Intent(AboutActivity.this, MusicPlayerActivity.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		setupToolbarAndDrawer();
		appContext = getApplicationContext();

	}
}
