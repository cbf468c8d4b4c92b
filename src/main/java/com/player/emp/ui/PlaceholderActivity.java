/*
 * Playlists screen that only inflates its layout and then builds the toolbar and drawer, which
 * must come after setContentView.
 */
package com.player.emp.ui;

import android.os.Bundle;

import com.player.emp.R;

/**
 * Activity for the playlists screen.
 */
public class PlaceholderActivity extends PlayerBaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_playlist);

        setupToolbarAndDrawer();
    }
}
