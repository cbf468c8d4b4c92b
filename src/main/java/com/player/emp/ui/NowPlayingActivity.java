/*
 * Picks the playback screen for the device type and hands off to it: the TV playback activity when
 * the UI mode manager reports television, MusicPlayerActivity otherwise. It starts the chosen
 * screen and finishes at once, so it never stays on the back stack.
 */
package com.player.emp.ui;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.player.emp.ui.tv.TvPlaybackActivity;
import com.player.emp.util.LogHelper;

/**
 * Forwarding to the appropriate player activity.
 */
public class NowPlayingActivity extends Activity {

    private static final String LOG_TAG = LogHelper.makeLogTag(NowPlayingActivity.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        LogHelper.logDebug(LOG_TAG, "onCreate");
        if (((UiModeManager) getSystemService(UI_MODE_SERVICE)).getCurrentModeType() ==
                Configuration.UI_MODE_TYPE_TELEVISION) {
            LogHelper.logDebug(LOG_TAG, "Running on a TV Device");
            intent = new Intent(this, TvPlaybackActivity.class);
        } else {
            LogHelper.logDebug(LOG_TAG, "Running on a non-TV Device");
            intent = new Intent(this, MusicPlayerActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
