/*
 * Hosts the playback controls in a sliding-up panel: a small controls bar while collapsed and a
 * full player fragment while expanded. onCreate builds a MediaBrowserCompat for MusicService,
 * onStart connects it and onStop disconnects it. When the browser connects, the session token
 * becomes the activity's MediaControllerCompat and is handed to the hosted fragments. Each
 * metadata or playback-state change then either collapses the panel into view or hides it,
 * depending on isPlaybackActive. While the panel is expanded, dispatchKeyEvent handles volume and
 * back keys itself; otherwise onKeyDown adjusts the preferred stream with the system volume UI.
 */
package com.player.emp.ui;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.player.emp.MusicService;
import com.player.emp.R;
import com.player.emp.model.PlaybackFragment;
import com.player.emp.ui.fragment.FullscreenPlayerFragment;
import com.player.emp.ui.fragment.PlaybackControlsFragment;
import com.player.emp.ui.fragment.TracksFragment;
import com.player.emp.util.LogHelper;
import com.player.emp.util.Preferences;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

/**
 * Base class for activities that show the playback controls in a sliding-up panel,
 * hidden while nothing is playing.
 */
public abstract class PlayerBaseActivity extends NavigationBaseActivity {

    private static final String TAG = LogHelper.makeLogTag(PlayerBaseActivity.class);
    /**
     * Action of the broadcast that queueDetailReceiver listens for; the receiver is registered in
     * onResume and unregistered in onPause.
     */
    public static String queueDetailAction = "com.android.emp.BASE_ACTIVITY.QUEUE_DETAIL_ACTIVE";
    /**
     * Assigned in onStart, so any code that touches it before onStart runs finds it null.
     */
    public SlidingUpPanelLayout slidingPanel;
    /**
     * Status bar color restored by the panel listener whenever the panel leaves EXPANDED.
     */
    int statusBarColor;

    private PlaybackControlsFragment playbackControls;
    private PlaybackFragment playerFragment;
    private MediaBrowserCompat mediaBrowser;
    private int streamType;
    private AudioManager audioManager;
    private int maxVolume, currentVolume;
    /**
     * Makes the queue list inside the fragment at fragment_player_activity the panel's scrollable
     * view, so dragging inside the list scrolls it rather than dragging the panel. That fragment
     * and its view with a queue_list child must exist when the broadcast arrives.
     */
    private BroadcastReceiver queueDetailReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BaseActivity", "Attivo ora queueDetailFragment");
            slidingPanel.setScrollableView(getSupportFragmentManager().findFragmentById(R.id.fragment_player_activity).getView().findViewById(R.id.queue_list));
        }
    };
    /**
     * Receives changes from the session's controller. Each change is passed to the player fragment
     * if one is shown, and then decides whether the panel is visible.
     */
    private final MediaControllerCompat.Callback mediaControllerCallback =
            new MediaControllerCompat.Callback() {
                @Override
                public void onMetadataChanged(MediaMetadataCompat metadata) {
                    PlaybackFragment player = shownPlayerFragment();
                    if (player != null && metadata != null) {
                        player.onDescriptionChanged(metadata.getDescription());
                        player.setDuration(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
                    }
                    // An expanded panel is left as it is, so a change of track does not collapse
                    // the full player; only a hidden or partly shown panel is set to COLLAPSED.
                    if (isPlaybackActive()) {
                        if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
                            showPlaybackControls();
                    } else {
                        LogHelper.logDebug(TAG, "mediaControllerCallback.onMetadataChanged: " +
                                "hiding controls because metadata is null");
                        hidePlaybackControls();
                    }
                }

                @Override
                public void onPlaybackStateChanged(PlaybackStateCompat state) {
                    PlaybackFragment player = shownPlayerFragment();
                    if (player != null) {
                        player.updatePlaybackState(state);
                    }
                    // Same visibility rule as for metadata: an expanded panel stays expanded, and
                    // a state that isPlaybackActive rejects hides the panel.
                    if (isPlaybackActive()) {
                        if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
                            showPlaybackControls();
                    } else {
                        LogHelper.logDebug(TAG, "mediaControllerCallback.onPlaybackStateChanged: " +
                                "hiding controls because state is ", state.getState());
                        hidePlaybackControls();
                    }
                }
            };
    /**
     * The full player or the queue view now at fragment_player_activity (the two replace each
     * other), or null while it has no view.
     */
    private PlaybackFragment shownPlayerFragment() {
        // Used instead of the playerFragment field, because the fragment at this id can be
        // replaced after onStart has cached it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_player_activity);
        return fragment instanceof PlaybackFragment && fragment.getView() != null
                ? (PlaybackFragment) fragment : null;
    }

    /**
     * Runs once MediaBrowserCompat.connect from onStart succeeds; a RemoteException while building
     * the controller hides the panel.
     */
    private final MediaBrowserCompat.ConnectionCallback mConnectionCallback =
            new MediaBrowserCompat.ConnectionCallback() {
                @Override
                public void onConnected() {
                    LogHelper.logDebug(TAG, "onConnected");
                    try {
                        MediaSessionCompat.Token token = mediaBrowser.getSessionToken();
                        connectSession(token);
                        // playerFragment is the one cached in onStart; it gets the token after the
                        // activity's controller is set up.
                        if (playerFragment != null) {
                            playerFragment.onSessionConnected(token);
                        }
                    } catch (RemoteException e) {
                        LogHelper.logError(TAG, e, "could not connect media controller");
                        hidePlaybackControls();
                    }
                }
            };

    /**
     * Order matters here: the controller must be set on the activity before isPlaybackActive runs,
     * because that method reads getSupportMediaController. The fragments' connectController calls
     * also come after it.
     */
    private void connectSession(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat mediaController = new MediaControllerCompat(this, token);
        Log.e(TAG, token.toString());
        setSupportMediaController(mediaController);
        // Registered here and unregistered in onStop, so each connection after a restart registers
        // the callback once more.
        mediaController.registerCallback(mediaControllerCallback);

        if (isPlaybackActive()) {
            showPlaybackControls();
        } else {
            LogHelper.logDebug(TAG, "connectionCallback.onConnected: " +
                    "hiding controls because metadata is null");
            hidePlaybackControls();
        }

        if (playbackControls != null)
            playbackControls.connectController();
        // Track lists made before the connection follow the controller from now on.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof TracksFragment)
                ((TracksFragment) fragment).connectController();
        }

        // Hook for subclasses, called after the controller and all fragments are connected; it
        // does nothing here.
        onMediaControllerConnected();
    }

    /**
     * Takes over the hardware keys only while the panel is EXPANDED; in any other state every key
     * goes through the normal dispatch, which reaches onKeyDown.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled;
        if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
            handled = super.dispatchKeyEvent(event);
        } else {
            SeekBar seekBar = (SeekBar) findViewById(R.id.volumeBar);
            int action = event.getAction();
            int keyCode = event.getKeyCode();

            // The audio manager, stream type and volume levels are read again on each key event,
            // so a stream type changed in Preferences applies to the next key press.
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            streamType = Preferences.getInstance().getStreamType(this);
            // Ottieni il livello massimo del volume streamMaxVolume
            maxVolume = audioManager.getStreamMaxVolume(streamType);
            // Ottieni il livello corrente del volume streamCurrentVolume
            currentVolume = audioManager.getStreamVolume(streamType);

            // Gestisci la pressione del tasto volume
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                    // Aumenta il volume e aggiorna la barra del volume
                    if (action == KeyEvent.ACTION_DOWN && slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        // Raises the level by one step and caps it at the maximum. Example with
                        // maxVolume 15: 14 becomes 15, and 15 stays 15.
                        if ((currentVolume + 1) > maxVolume)
                            currentVolume = maxVolume;

                        if (currentVolume != maxVolume)
                            currentVolume++;

                        // Flags 0 means no system volume UI appears over the expanded player. The
                        // seek bar shows the computed level. The level is already set, so the
                        // adjustment keeps it (ADJUST_SAME) instead of stepping a second time.
                        audioManager.setStreamVolume(streamType, currentVolume, 0);
                        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_SAME, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                        seekBar.setProgress(currentVolume);
                    }
                    // The volume key is consumed for both ACTION_DOWN and ACTION_UP, so neither
                    // reaches onKeyDown or the system while the panel is expanded.
                    return true;
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                    // Abbassa il volume e aggiorna la barra del volume
                    if (action == KeyEvent.ACTION_DOWN) {
                        // Lowers the level by one step and stops at 0. Example: 5 becomes 4, and 0
                        // stays 0.
                        if (currentVolume < 1)
                            currentVolume = 0;

                        if (currentVolume != 0)
                            currentVolume--;

                        // As with volume up, flags 0 hide the system volume UI and the seek bar
                        // shows the new level.
                        audioManager.setStreamVolume(streamType, currentVolume, 0);
                        audioManager.adjustStreamVolume(streamType, AudioManager.ADJUST_SAME, AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

                        seekBar.setProgress(currentVolume);
                    }
                    return true;
                // Back, and key events with an unknown code, collapse an expanded or anchored
                // panel and are consumed. In any other panel state the case falls through to
                // default dispatch.
                case KeyEvent.KEYCODE_UNKNOWN:
                case KeyEvent.KEYCODE_BACK:
                    if (slidingPanel != null) {
                        if (slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED || slidingPanel.getPanelState() == SlidingUpPanelLayout.PanelState.ANCHORED) {
                            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                            return true;
                        }
                    }
                default:
                    handled = super.dispatchKeyEvent(event);
                    break;
            }
        }
        return handled;
    }

    /**
     * Empty hook; subclasses override it to act once the media controller exists.
     */
    protected void onMediaControllerConnected() {
    }

    /**
     * Showing the controls means the collapsed state, with the small controls bar visible above
     * the content.
     */
    protected void showPlaybackControls() {
        LogHelper.logDebug(TAG, "showPlaybackControls");
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * HIDDEN removes the panel, both the controls bar and the player, from view.
     */
    protected void hidePlaybackControls() {
        LogHelper.logDebug(TAG, "hidePlaybackControls");
        slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
    }

    /**
     * Check if the MediaSession is active and in a "playback-able" state
     * (not NONE, STOPPED or ERROR).
     *
     * @return true if the MediaSession's state requires playback controls to be visible.
     */
    protected boolean isPlaybackActive() {
        MediaControllerCompat controller = getSupportMediaController();
        // With no controller yet, or no metadata or playback state, the controls count as inactive
        // and are hidden.
        if (controller == null || controller.getMetadata() == null ||
                controller.getPlaybackState() == null) {
            return false;
        }
        switch (controller.getPlaybackState().getState()) {
            case PlaybackStateCompat.STATE_ERROR:
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                return false;
            default:
                return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The MediaBrowserCompat is only built here. Connecting it waits until onStart, and it is
        // disconnected again in onStop.
        super.onCreate(savedInstanceState);
        LogHelper.logDebug(TAG, "Activity onCreate");
        //Fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mediaBrowser = new MediaBrowserCompat(this,
                new ComponentName(this, MusicService.class), mConnectionCallback, null);
    }

    /**
     * Reached for keys that dispatchKeyEvent passes on, which happens while the panel is not
     * expanded. Volume keys step the stream chosen in Preferences and show the system volume UI;
     * every other key goes to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int action;
        boolean handled = true;
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        int stream = Preferences.getInstance().getStreamType(getApplicationContext());

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                action = AudioManager.ADJUST_RAISE;
                mAudioManager.adjustStreamVolume(stream, action, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                action = AudioManager.ADJUST_LOWER;
                mAudioManager.adjustStreamVolume(stream, action, AudioManager.FLAG_SHOW_UI);
                break;
            default:
                return super.onKeyDown(keyCode, event);
        }
        // Always true here: only the two volume cases reach this line, because every other key
        // returns from the default case.
        return handled;
    }

    @Override
    public void onPause() {
        // Unregistering throws IllegalArgumentException if the receiver is not registered, and
        // that exception is swallowed below.
        super.onPause();
        try {
            unregisterReceiver(queueDetailReceiver);
        } catch (IllegalArgumentException e) {
            // Receiver was not registered
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume and removed on every pause, so the receiver only runs while
        // the activity is in the foreground.
        registerReceiver(queueDetailReceiver, new IntentFilter(queueDetailAction));
        // Rechecks the panel on resume, because the controller's state may have changed while the
        // activity was paused.
        if (isPlaybackActive()) {
            showPlaybackControls();
        } else {
            LogHelper.logErrorMessage(TAG, "connectionCallback.onConnected: " +
                    "hiding controls because metadata is null");
            hidePlaybackControls();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LogHelper.logDebug(TAG, "Activity onStart");

        // Both fragments are looked up again on each start. The controls fragment is required,
        // while the player fragment may be null.
        playbackControls = (PlaybackControlsFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_playback_controls);
        playerFragment = (PlaybackFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_player_activity);

        if (playbackControls == null) {
            throw new IllegalStateException("Mising fragment with id 'controls'. Cannot continue.");
        }
        slidingPanel = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
        slidingPanel.setDragView(R.id.dragView);
        // The original status bar color is kept so it can be restored when the panel leaves
        // EXPANDED. Below Lollipop it is only stored and never applied. An expanded panel has
        // turned the bar black, so the color kept from before is left as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (slidingPanel.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED)
                statusBarColor = getWindow().getStatusBarColor();
        } else {
            statusBarColor = Color.BLACK;
        }
        // Links the panel's position to the UI: the controls bar fades out while the panel slides,
        // and the status bar and bar visibility switch when the panel reaches or leaves EXPANDED.
        slidingPanel.addPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
            @Override
            public void onPanelSlide(View panel, float slideOffset) {
                View controls = findViewById(R.id.fragment_playback_controls);
                // The controls bar fades out as the panel opens. Example: slideOffset 0.25 gives
                // alpha 0.75, and a fully open panel gives alpha 0.
                controls.setAlpha(1 - slideOffset);
            }

            @Override
            public void onPanelStateChanged(View panel, SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Once expanded, the status bar turns black and the controls bar is removed from
                // layout; any other state restores the stored color and the bar.
                if (SlidingUpPanelLayout.PanelState.EXPANDED == newState) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final Window window = getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(Color.BLACK);
                    }
                    findViewById(R.id.fragment_playback_controls).setVisibility(View.GONE);
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        final Window window = PlayerBaseActivity.this.getWindow();
                        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                        window.setStatusBarColor(statusBarColor);
                    }
                    // Volume may have changed through onKeyDown while the panel was closed, so the
                    // full player refreshes its volume controls.
                    if (playerFragment instanceof FullscreenPlayerFragment)
                        ((FullscreenPlayerFragment) playerFragment).updateVolumeControls();
                    findViewById(R.id.fragment_playback_controls).setVisibility(View.VISIBLE);
                }
            }
        });
        // Tapping the collapsed controls bar opens the full player.
        findViewById(R.id.fragment_playback_controls).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
            }
        });
        // Connecting last means the panel and its listeners are ready before onConnected can call
        // showPlaybackControls or hidePlaybackControls.
        mediaBrowser.connect();
    }

    @Override
    public void onStop() {
        super.onStop();
        LogHelper.logDebug(TAG, "Activity onStop");
        // The callback is removed before disconnecting, so the old controller sends no more
        // changes to this activity; connectSession registers it again on the next start.
        if (getSupportMediaController() != null) {
            getSupportMediaController().unregisterCallback(mediaControllerCallback);
        }
        mediaBrowser.disconnect();
    }

}
