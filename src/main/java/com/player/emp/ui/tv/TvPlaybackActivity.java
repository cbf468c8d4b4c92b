/*
 * Forwards to MusicPlayerActivity with the extra that asks for the full player, then finishes
 * itself.
 */
package com.player.emp.ui.tv;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.player.emp.ui.MusicPlayerActivity;

/**
 * TV player: opens the music player with its start-fullscreen extra, which expands the full
 * player, and finishes, so it never stays on the back stack.
 */
public class TvPlaybackActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, MusicPlayerActivity.class);
        intent.putExtra("com.example.android.uamp.EXTRA_START_FULLSCREEN", true);
        startActivity(intent);
        // Finishing right after startActivity keeps this activity off the back stack.
        finish();
    }
}
