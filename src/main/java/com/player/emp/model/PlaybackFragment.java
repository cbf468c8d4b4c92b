/*
 * Drives a playback control panel from a media session: it mirrors session state into the
 * play/pause, skip and seek widgets, estimates the position between state updates, and sends user
 * actions back through the activity's media controller transport controls. A single-thread
 * scheduler ticks once per second and posts each tick to a Handler, which runs updateProgress
 * against the last stored PlaybackStateCompat. State enters through onSessionConnected,
 * updatePlaybackState or restoreState, and subclasses react through the empty on... hooks. Queue
 * updates arrive by broadcast on a receiver registered in onResume and removed in onPause.
 * Subclasses must assign the view fields and icons before these methods run, since all but
 * volumeBar are used without null checks.
 */
package com.player.emp.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.player.emp.MusicService;
import com.player.emp.R;
import com.player.emp.util.LogHelper;
import com.player.emp.util.Preferences;

import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Base fragment for playback controls: tracks the playback position, wires the
 * transport buttons and listens for queue change broadcasts.
 */

public class PlaybackFragment extends Fragment {
    protected TextView titleText;
    protected TextView subtitleText;
    protected TextView elapsedTime;
    protected TextView durationText;
    protected SeekBar seekBar;

    /**
     * Reassigned on every earpiece toggle click rather than set once.
     */
    protected SharedPreferences prefs;

    protected AudioManager audioManager;
    /**
     * Stream type, max and current volume are refreshed only in the earpiece toggle, after the
     * mode change, so they reflect the newly chosen route.
     */
    protected int streamType;
    protected int maxVolume;
    protected int currentVolume;
    protected View controls;
    protected ImageView previousButton;
    protected ImageView nextButton;
    protected ImageView playPauseButton;
    protected ImageView earpieceButton;
    protected SeekBar volumeBar;
    protected Drawable pauseIcon;
    protected Drawable playIcon;

    /**
     * Stays null and queueIndex stays -1 until a queue broadcast carrying those extras arrives.
     */
    protected ArrayList<MediaSessionCompat.QueueItem> queue;
    protected int queueIndex = -1;

    protected MediaDescriptionCompat currentDescription;
    protected PlaybackStateCompat playbackState;
    /**
     * Whole seconds derived from the seek bar progress in milliseconds; the previous button uses
     * it to decide whether to skip back.
     */
    protected int elapsedSeconds = 0;
    protected ProgressBar loadingBar;

    /**
     * Shut down in onDestroy; after that startPositionUpdates schedules nothing.
     */
    protected final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the fragment, so
     * scheduler ticks posted here touch the views on that thread instead of the scheduler's worker
     * thread.
     */
    protected final Handler handler = new Handler();
    private QueueReceiver queueReceiver = new QueueReceiver();

    /**
     * Only the most recent repeating task is kept; startPositionUpdates cancels it before
     * scheduling a new one, so ticks never run twice per second.
     */
    protected ScheduledFuture<?> positionTask;
    /**
     * Duration in milliseconds, matching the seek bar's units.
     */
    protected long duration;

    /**
     * The same key is read back in restoreState, so both must stay in sync.
     */
    public static Bundle withMediaDescription(Bundle args, MediaDescriptionCompat mediaDescription) {
        args.putParcelable("com.example.android.uamp.CURRENT_MEDIA_DESCRIPTION", mediaDescription);
        return args;
    }

    public static Bundle createArguments(MediaDescriptionCompat mediaDescription) {
        Bundle args = new Bundle();

        return withMediaDescription(args, mediaDescription);
    }

    /**
     * The first tick runs after 100 ms, then one every 1000 ms until cancelled; each tick only
     * posts updateProgressTask, so the view work happens on the Handler's thread.
     */
    public void startPositionUpdates() {
        stopPositionUpdates();

        if (!scheduler.isShutdown()) {
            positionTask = scheduler.scheduleAtFixedRate(
                    new Runnable() {
                        @Override
                        public void run() {
                            handler.post(updateProgressTask);
                        }
                    },
                    100,
                    1000,
                    TimeUnit.MILLISECONDS);
        }
    }

    public void stopPositionUpdates() {
        if (positionTask != null) {
            // cancel(false) lets a tick that is already running finish rather than interrupting
            // it.
            positionTask.cancel(false);
        }
    }

    /**
     * Empty hooks for subclasses; the base class calls them from state, session and queue updates.
     */
    public void onDescriptionChanged(MediaDescriptionCompat description) {
    }

    protected void onPlaybackStarted() {
    }

    protected void onPlaybackPaused() {
    }

    protected void onQueueChanged(ArrayList<MediaSessionCompat.QueueItem> queue) {
    }

    protected void onQueueIndexChanged(int index) {

    }


    /**
     * newDuration is in milliseconds: 245000 sets the seek bar max to 245000 and formats the label
     * from 245 seconds.
     */
    public void setDuration(long newDuration) {
        this.duration = newDuration;
        seekBar.setMax((int) newDuration);
        durationText.setText(DateUtils.formatElapsedTime(newDuration / 1000));

    }

    /**
     * Restores in order description, duration, then playback state; a missing duration is read as
     * -1 and skipped, and a missing state leaves the current one untouched.
     */
    public void restoreState(Bundle args) {

        if (args == null) {
            return;
        }

        currentDescription = args.getParcelable("com.example.android.uamp.CURRENT_MEDIA_DESCRIPTION");

        if (currentDescription != null) {
            onDescriptionChanged(currentDescription);
        }

        long duration = args.getLong("mLastDuration", -1);
        if (duration != -1) {
            setDuration(duration);
        }

        PlaybackStateCompat lastState = args.getParcelable("mLastPlaybackState");
        if (lastState != null)
            updatePlaybackState(lastState);

    }

    /**
     * Every step of the controller, metadata and description chain may be null, and any null
     * silently skips the update; getActivity() itself must be non-null.
     */
    public void refreshMetadata() {

        MediaControllerCompat controller =
                getActivity().getSupportMediaController();
        if (controller != null) {
            MediaMetadataCompat metadata = controller.getMetadata();
            if (metadata != null) {
                MediaDescriptionCompat description = metadata.getDescription();
                if (description != null) {
                    onDescriptionChanged(description);
                }
            }
        }
    }

    /**
     * Builds a controller from the token instead of using the activity's. With no metadata the
     * method returns before touching state, so the widgets keep their previous values.
     */
    public void onSessionConnected(MediaSessionCompat.Token token) throws RemoteException {
        MediaControllerCompat controller = new MediaControllerCompat(
                getActivity(), // Context
                token);
        if (controller.getMetadata() == null) {
            return;
        }

        PlaybackStateCompat state = controller.getPlaybackState();

        updatePlaybackState(state);
        MediaMetadataCompat metadata = controller.getMetadata();
        if (metadata != null) {

            onDescriptionChanged(metadata.getDescription());

            setDuration(metadata.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        }

        // Runs after updatePlaybackState so the seek bar reflects the freshly stored state.
        updateProgress();

        // BUFFERING makes updatePlaybackState stop the ticks, so this restarts them for both
        // playing and buffering states.
        if (state != null && (state.getState() == PlaybackStateCompat.STATE_PLAYING ||
                state.getState() == PlaybackStateCompat.STATE_BUFFERING)) {

            startPositionUpdates();
        }
    }

    /**
     * Null states are ignored and leave playbackState unchanged; otherwise the state is stored
     * first, because updateProgress reads it on later ticks.
     */
    public void updatePlaybackState(PlaybackStateCompat state) {
        if (state == null) {
            return;
        }
        this.playbackState = state;
        String castName = null;
        MediaControllerCompat controller = getActivity().getSupportMediaController();
        if (controller != null && controller.getExtras() != null) {
            castName = controller.getExtras().getString("com.android.emp.CAST_NAME");
        }

        // PAUSED, NONE and STOPPED all show the play icon and stop ticks; BUFFERING only disables
        // the button and keeps its current icon.
        switch (state.getState()) {

            case PlaybackStateCompat.STATE_PLAYING:
                onPlaybackStarted();
                playPauseButton.setClickable(true);
                playPauseButton.setImageDrawable(pauseIcon);
                startPositionUpdates();
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                onPlaybackPaused();
                playPauseButton.setClickable(true);
                playPauseButton.setImageDrawable(playIcon);
                stopPositionUpdates();
                break;
            case PlaybackStateCompat.STATE_NONE:
            case PlaybackStateCompat.STATE_STOPPED:
                onPlaybackPaused();
                playPauseButton.setClickable(true);
                playPauseButton.setImageDrawable(playIcon);
                stopPositionUpdates();
                break;
            case PlaybackStateCompat.STATE_BUFFERING:
                playPauseButton.setClickable(false);
                stopPositionUpdates();
                break;
            default:
                LogHelper.logDebug("::::", "Unhandled state ", state.getState());
        }

        // INVISIBLE rather than GONE keeps each button's layout space when the session does not
        // advertise the skip action in its bitmask.
        nextButton.setVisibility(
                (state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) == 0
                        ? View.INVISIBLE : View.VISIBLE);
        previousButton.setVisibility(
                (state.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS) == 0
                        ? View.INVISIBLE : View.VISIBLE);

    }

    /**
     * Position in milliseconds from the stored state. Example: stored position 10000, updated 1500
     * ms ago at speed 1.0, gives 11500; in PAUSED the stored 10000 is used as is.
     */
    protected void updateProgress() {
        if (playbackState == null) {
            return;
        }
        long currentPosition = playbackState.getPosition();
        if (playbackState.getState() != PlaybackStateCompat.STATE_PAUSED) {
            // Unless paused, (delta * speed) + last position approximates the current position.
            long timeDelta = SystemClock.elapsedRealtime() -
                    playbackState.getLastPositionUpdateTime();
            // The cast applies to timeDelta alone; the product with the float speed is narrowed
            // back to long by the compound assignment.
            currentPosition += (int) timeDelta * playbackState.getPlaybackSpeed();
        }
        seekBar.setProgress((int) currentPosition);
    }

    /**
     * Wraps updateProgress so it can be posted to the Handler from each scheduler tick.
     */
    protected final Runnable updateProgressTask = new Runnable() {
        @Override
        public void run() {
            updateProgress();
        }
    };

    protected void setupSeekBar() {
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Fires for programmatic progress changes as well as drags, so the label and
                // elapsedSeconds follow playback too; progress 65400 ms gives 65 seconds.
                elapsedTime.setText(DateUtils.formatElapsedTime(progress / 1000));
                elapsedSeconds = progress / 1000;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ticks are stopped while dragging so they do not pull the thumb back to the
                // playing position.
                stopPositionUpdates();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Seeks to the dragged position in milliseconds, then resumes ticks.
                getActivity().getSupportMediaController().getTransportControls()
                        .seekTo(seekBar.getProgress());
                startPositionUpdates();
            }
        });
    }

    protected void setupEarpieceToggle() {
        earpieceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new value is written here and again by Preferences.setEarpieceMode, both as
                // an int under the same key.
                prefs = getActivity().getSharedPreferences("settings", Context.MODE_PRIVATE);

                if (!Preferences.getInstance().isEarpieceMode()) {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("earpieceMode", 1);
                    editor.commit();


                    // Preferences must be updated before the service command and getStreamType
                    // below, since both read the new mode to choose the stream.
                    Preferences.getInstance().setEarpieceMode(true);
                    earpieceButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.bt_accent), PorterDuff.Mode.SRC_IN);
                } else {

                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("earpieceMode", 0);
                    editor.commit();

                    Preferences.getInstance().setEarpieceMode(false);
                    earpieceButton.clearColorFilter();
                }

                // Asks MusicService to apply the new stream type through its command action.
                Intent i = new Intent(getContext(), MusicService.class);
                i.setAction("com.android.emp.ACTION_CMD");
                i.putExtra("CMD_NAME", "CMD_STREAM_TYPE");
                getActivity().startService(i);

                audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
                streamType = Preferences.getInstance().getStreamType(getContext());
                maxVolume = audioManager.getStreamMaxVolume(streamType);
                currentVolume = audioManager.getStreamVolume(streamType);

                // The volume bar is optional for subclasses, so it is only updated when present.
                if (volumeBar != null) {
                    volumeBar.setMax(maxVolume);
                    volumeBar.setProgress(currentVolume);
                }

            }
        });
    }

    protected void setupControls() {

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getActivity().getSupportMediaController()
                        .getTransportControls().skipToNext();

            }
        });

        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Restarts the track from zero on every press; it also skips to the previous item
                // only when fewer than 3 seconds had elapsed. At 2 s both happen; at 10 s only the
                // restart does.
                MediaControllerCompat.TransportControls controls =
                        getActivity().getSupportMediaController()
                                .getTransportControls();
                getActivity()
                        .getSupportMediaController()
                        .getTransportControls()
                        .seekTo(0);
                startPositionUpdates();
                if (elapsedSeconds < 3) {
                    controls.skipToPrevious();
                }
            }
        });

        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the live state from the controller rather than the stored playbackState,
                // and does nothing when the session has none.
                PlaybackStateCompat stateObj =
                        getActivity().getSupportMediaController()
                                .getPlaybackState();
                if (stateObj == null) {
                    return;
                }
                final MediaControllerCompat.TransportControls controls =
                        getActivity().getSupportMediaController()
                                .getTransportControls();
                int state = stateObj.getState();

                // PAUSED and STOPPED resume play; PLAYING and BUFFERING pause; every other state,
                // NONE included, is only logged.
                switch (state) {
                    case PlaybackStateCompat.STATE_PAUSED:
                    case PlaybackStateCompat.STATE_STOPPED:
                        controls.play();
                        startPositionUpdates();
                        break;
                    case PlaybackStateCompat.STATE_PLAYING:
                    case PlaybackStateCompat.STATE_BUFFERING:
                        controls.pause();
                        stopPositionUpdates();
                        break;
                    default:
                        LogHelper.logDebug("...", "onClick with state ", state);
                }
            }
        });

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopPositionUpdates();
        // After shutdown startPositionUpdates does nothing, because it checks isShutdown.
        scheduler.shutdown();
    }

    @Override
    public void onPause() {
        refreshMetadata();
        super.onPause();
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered; that case is ignored.
            getActivity().unregisterReceiver(queueReceiver);
        } catch (IllegalArgumentException e) {
        }

    }

    @Override
    public void onResume() {
        refreshMetadata();
        super.onResume();
        // Registered here and removed in onPause, so queue broadcasts are handled only while the
        // fragment is resumed.
        getActivity().registerReceiver(queueReceiver, new IntentFilter("com.android.emp.QUEUE_CHANGED"));

    }

    /**
     * Inner class, so it writes the enclosing fragment's queue fields. The queue and the index
     * extras are handled independently, so one broadcast may update either or both.
     */
    public class QueueReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d("BroadcastCoda", "Bella Teo!");
            ArrayList<MediaSessionCompat.QueueItem> newQueue = intent.getParcelableArrayListExtra("queue");
            Log.d("newQueue", "coda: " + newQueue);
            if (newQueue != null) {
                // Stores a copy of the received list, then passes that copy to the hook.
                queue = new ArrayList<>(newQueue);
                onQueueChanged(queue);
            }

            int newQueueIndex = intent.getIntExtra("queueIndex", -1);
            Log.d("newQueue", "index: " + newQueueIndex);
            // -1 is the default for a missing extra, so it never replaces the stored index.
            if (newQueueIndex != -1) {
                queueIndex = newQueueIndex;
                onQueueIndexChanged(queueIndex);
            }

        }

    }
}
