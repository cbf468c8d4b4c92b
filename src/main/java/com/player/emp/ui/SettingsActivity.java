/*
 * Shows and edits playback and display settings: earpiece mode, fullscreen mode, image download on
 * mobile data, left and right volume pan, the system equalizer panel and cache clearing. onCreate
 * loads current values from Preferences and the settings SharedPreferences into the widgets before
 * attaching listeners, so setting the initial states does not fire the handlers. Earpiece and
 * fullscreen changes update the window flags at once; the earpiece switch also sends a stream-type
 * command to MusicService, and each pan bar broadcasts its value when the user lets go.
 */
package com.player.emp.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.audiofx.AudioEffect;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.player.emp.MusicService;
import com.player.emp.R;
import com.player.emp.util.FileUtils;
import com.player.emp.util.Preferences;

/**
 * The settings activity.
 */
public class SettingsActivity extends NavigationBaseActivity {

    private SharedPreferences settingsPrefs;

    private Switch earpieceSwitch;
    private Switch mobileDataSwitch;
    private Switch fullscreenSwitch;

    private Button equalizerButton;
    private LinearLayout deleteCacheLayout;
    private TextView cacheSizeText;

    private SeekBar eqLeftBar;
    private SeekBar eqRightBar;

    private Context appContext;

    /**
     * Back always opens the music player and closes this screen, so the base class's
     * drawer-closing and fragment-popping back handling never runs on this screen.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MusicPlayerActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        // Must follow setContentView because it looks up the toolbar and drawer in this layout.
        setupToolbarAndDrawer();
        appContext = getApplicationContext();

        earpieceSwitch = (Switch) findViewById(R.id.switch_earpiece);
        fullscreenSwitch = (Switch) findViewById(R.id.switch_fullscreen);
        equalizerButton = (Button) findViewById(R.id.buttonEq);
        deleteCacheLayout = (LinearLayout) findViewById(R.id.deleteCache);
        cacheSizeText = (TextView) findViewById(R.id.cacheSize);
        mobileDataSwitch = (Switch) findViewById(R.id.switch_mobiledata);
        eqLeftBar = (SeekBar) findViewById(R.id.eqLeft);
        eqRightBar = (SeekBar) findViewById(R.id.eqRight);

        // The cache size is measured once here and again only after the cache is cleared, so it
        // does not update while the screen stays open.
        String cacheSize = FileUtils.formatSize(FileUtils.getCacheSize(getApplicationContext()));

        cacheSizeText.setText("Cache usage: " + cacheSize);

        settingsPrefs = getSharedPreferences("settings", Context.MODE_PRIVATE);

        // Initial switch states are set before the listeners below are attached, so these
        // setChecked calls send no command and change no window flags.
        if (Preferences.getInstance().isEarpieceMode()) {

            earpieceSwitch.setChecked(true);
        } else {
            earpieceSwitch.setChecked(false);
        }

        if (Preferences.getInstance().isFullscreenMode()) {
            fullscreenSwitch.setChecked(true);
        } else {
            fullscreenSwitch.setChecked(false);
        }

        if (Preferences.getInstance().canDownloadImage(getApplicationContext()))
            mobileDataSwitch.setChecked(true);
        else
            mobileDataSwitch.setChecked(false);

        earpieceSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Saves the new mode, then asks MusicService, through an ACTION_CMD intent whose
                // CMD_NAME is CMD_STREAM_TYPE, to apply it.
                Preferences.getInstance().setEarpieceMode(isChecked);
                Intent intent = new Intent(appContext, MusicService.class);
                intent.setAction("com.android.emp.ACTION_CMD");
                intent.putExtra("CMD_NAME", "CMD_STREAM_TYPE");
                startService(intent);

                // FORCE_NOT_FULLSCREEN and FULLSCREEN are always flipped as a pair, so only one of
                // the two flags is set at a time. As in onStart, either mode keeps the window
                // fullscreen.
                if (isChecked || Preferences.getInstance().isFullscreenMode()) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });

        fullscreenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Mirrors the earpiece handler: the window stays fullscreen while either this
                // switch or earpiece mode is on, and only turning both off restores the normal
                // window.
                Preferences.getInstance().setFullscreenMode(isChecked);

                if (isChecked || Preferences.getInstance().isEarpieceMode()) {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });

        // Only the final position is sent, when the finger lifts, so dragging does not flood
        // receivers with broadcasts.
        eqLeftBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                // Progress is divided by 100, so a bar at 75 sends 0.75.
                float panLeft = seekBar.getProgress() / 100.0f;

                // The broadcast carries only panLeft; the right bar sends a separate broadcast
                // with only panRight.
                Intent i = new Intent("com.android.emp.VOLUME_PAN_CHANGED");
                i.putExtra("panLeft", panLeft);
                sendBroadcast(i);
            }
        });

        // A missing saved value defaults to 1.0, which sets the bar to 100; 0.5 gives 50, and the
        // int cast truncates, so 0.333 gives 33.
        float panLeft = appContext
                .getSharedPreferences("settings", Context.MODE_PRIVATE).getFloat("panLeft", 1.0f);

        float panRight = appContext
                .getSharedPreferences("settings", Context.MODE_PRIVATE).getFloat("panRight", 1.0f);

        eqLeftBar.setProgress((int) (panLeft * 100));
        eqRightBar.setProgress((int) (panRight * 100));

        // Same pattern as the left bar, for the right channel.
        eqRightBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                float panRight = seekBar.getProgress() / 100.0f;

                Intent i = new Intent("com.android.emp.VOLUME_PAN_CHANGED");
                i.putExtra("panRight", panRight);
                sendBroadcast(i);
            }
        });

        mobileDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The switch state becomes the image-download-on-mobile-data setting.
                if (isChecked) Preferences.getInstance().setCanDownloadImage(true);
                else
                    Preferences.getInstance().setCanDownloadImage(false);

                Preferences.getInstance().setMobileStreamAllowed(true);
            }
        });

        equalizerButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                final Context cont = getApplicationContext();

                try {
                    // Opens the system equalizer panel for this package, passing audio session 0.
                    Intent eqIntent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
                    eqIntent.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, cont.getPackageName());
                    eqIntent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, 0);
                    startActivityForResult(eqIntent, 0);
                } catch (Exception e) {
                }
            }
        });

        deleteCacheLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; only the positive button clears the cache, after
                // which the size is measured again and shown.
                new MaterialDialog.Builder(SettingsActivity.this)
                        .title("Delete cache")
                        .content("Do you want delete the cache?")
                        .positiveText(appContext.getString(R.string.dialog_positive))
                        .negativeText(appContext.getString(R.string.dialog_negative))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(MaterialDialog dialog, DialogAction which) {

                                FileUtils.clearCache(appContext);

                                String cacheSize = FileUtils.formatSize(FileUtils.getCacheSize(getApplicationContext()));

                                cacheSizeText.setText("Cache usage: " + cacheSize);
                            }
                        })
                        .show();
            }
        });
    }
}
