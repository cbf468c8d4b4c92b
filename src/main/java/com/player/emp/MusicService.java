/*
 * Runs a media browser service whose session plays local songs: a play request builds a queue of
 * matching MediaStore songs, prepareSong loads the current one into a fresh MediaPlayer, and
 * completion moves through the queue. Session callbacks, onStartCommand commands and two broadcast
 * receivers all act on the shared player, state, queue and queueIndex fields. playQueue replaces
 * queueSongs and queue together so that one index addresses both, and screens learn the queue and
 * index by broadcast. Every playback change goes through setState, which keeps the state field and
 * the session's published state in step.
 */
package com.player.emp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.player.emp.model.mediastore.MediaStoreSongSource;
import com.player.emp.util.LogHelper;
import com.player.emp.util.MediaIdUtils;
import com.player.emp.util.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Plays the MediaStore's songs through one MediaSession. A played media id
 * ("category/query|musicId", see MediaIdUtils) picks the queue: an album's songs by track number,
 * an artist's songs, or the songs matching a search ("__BY_SEARCH__" as query means all songs).
 * The queue goes to the screens by broadcast; the left/right balance is kept in the "settings"
 * preferences.
 */
public class MusicService extends MediaBrowserServiceCompat implements MediaPlayer.OnCompletionListener {

    private static final String TAG = LogHelper.makeLogTag(MusicService.class);

    private static final String CATEGORY_ALBUM = "_BY_ALBUM__";
    private static final String CATEGORY_ARTIST = "__BY_ARTIST__";
    private static final String CATEGORY_SEARCH = "__BY_SEARCH__";
    private static final String SOURCE_KEY = "__SOURCE__";

    private static final String ACTION_CMD = "com.android.emp.ACTION_CMD";
    private static final String ACTION_REQUEST_QUEUE = "com.android.emp.REQUEST_QUEUE_BROADCAST";
    private static final String ACTION_SENDING_QUEUE = "com.android.emp.SENDING_QUEUE_BROADCAST";
    private static final String ACTION_QUEUE_CHANGED = "com.android.emp.QUEUE_CHANGED";
    private static final String ACTION_PAN_CHANGED = "com.android.emp.VOLUME_PAN_CHANGED";

    /**
     * Sent with every state so controllers know which transport commands the session handles;
     * setState always sends this same set, whatever the state.
     */
    private static final long ACTIONS = PlaybackStateCompat.ACTION_PLAY_PAUSE
            | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE
            | PlaybackStateCompat.ACTION_SKIP_TO_NEXT | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS
            | PlaybackStateCompat.ACTION_SEEK_TO | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
            | PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH;

    private MediaSessionCompat session;
    private SharedPreferences settings;
    // Null until a song has been prepared.
    private MediaPlayer player;
    /**
     * Mirrors the last state sent to the session; onPlay, onPause, onSeekTo and onStartCommand
     * branch on it.
     */
    private int state = PlaybackStateCompat.STATE_NONE;
    /**
     * Set only by CMD_REPEAT and CMD_NO_REPEAT; while it is true, onCompletion replays the current
     * song instead of moving on.
     */
    private boolean repeat = false;

    // The queue's songs and their queue items, in the same order.
    private List<MediaMetadataCompat> queueSongs = new ArrayList<>();
    private ArrayList<MediaSessionCompat.QueueItem> queue = new ArrayList<>();
    /**
     * -1 until the first playQueue; after that it is an index into both queue and queueSongs.
     */
    private int queueIndex = -1;

    private final BroadcastReceiver queueRequestReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This broadcast always carries the whole queue, so a screen that starts late can
            // catch up with what is playing.
            sendQueue(ACTION_SENDING_QUEUE, true);
        }
    };

    /**
     * Takes panLeft and/or panRight (0..1), keeps them and applies them to the player.
     */
    private final BroadcastReceiver panReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the extras that are present are overwritten, so a broadcast carrying only
            // panLeft keeps the stored right level; 1.0 is full volume.
            SharedPreferences.Editor editor = settings.edit();
            if (intent.hasExtra("panLeft")) {
                editor.putFloat("panLeft", intent.getFloatExtra("panLeft", 1.0f));
            }
            if (intent.hasExtra("panRight")) {
                editor.putFloat("panRight", intent.getFloatExtra("panRight", 1.0f));
            }
            // commit writes synchronously, so applyPan below reads the values that were just
            // stored.
            editor.commit();
            applyPan();
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Read before the receivers are registered, because panReceiver and applyPan both use it.
        settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        session = new MediaSessionCompat(this, TAG);
        session.setCallback(new SessionCallback());
        // Publishes the session token so browser clients can build a controller on it.
        setSessionToken(session.getSessionToken());
        // Both receivers stay registered from here until onDestroy unregisters them.
        registerReceiver(queueRequestReceiver, new IntentFilter(ACTION_REQUEST_QUEUE));
        registerReceiver(panReceiver, new IntentFilter(ACTION_PAN_CHANGED));
    }

    /**
     * ACTION_CMD with CMD_NAME: CMD_STREAM_TYPE re-prepares the current song on the stream
     * Preferences chooses, CMD_REPEAT / CMD_NO_REPEAT turn track repeat on or off.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CMD.equals(intent.getAction())) {
            String command = intent.getStringExtra("CMD_NAME");
            LogHelper.logDebug(TAG, "Command ", command);
            // A MediaPlayer's stream type is fixed before prepare, so changing it means building a
            // new player; the current position and whether it was playing carry over. The command
            // is ignored while nothing has been prepared.
            if ("CMD_STREAM_TYPE".equals(command) && player != null) {
                prepareSong(player.getCurrentPosition(), state == PlaybackStateCompat.STATE_PLAYING);
            } else if ("CMD_REPEAT".equals(command)) {
                repeat = true;
            } else if ("CMD_NO_REPEAT".equals(command)) {
                repeat = false;
            }
        }
        // The system does not recreate the service with this intent after it kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers are unregistered first so that no broadcast reaches applyPan or sendQueue
        // during teardown; the session is released after the player.
        unregisterReceiver(queueRequestReceiver);
        unregisterReceiver(panReceiver);
        releasePlayer();
        session.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root, and onLoadChildren answers it with an empty list.
        return new BrowserRoot("__ROOT__", null);
    }

    /**
     * Nothing browses this service: the screens read the MediaStore themselves.
     */
    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(new ArrayList<MediaBrowserCompat.MediaItem>());
    }

    /**
     * At a track's end: the same track again while repeat is on, else the next one; after the
     * last one playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Example: with a queue of 3 at index 2 and repeat off, playback stops at the current
        // position and queueIndex stays 2; onPlay uses that to restart the same song.
        if (repeat) {
            prepareSong(0, true);
        } else if (queueIndex < queue.size() - 1) {
            skipTo(queueIndex + 1);
        } else {
            setState(PlaybackStateCompat.STATE_STOPPED, player.getCurrentPosition());
        }
    }

    private class SessionCallback extends MediaSessionCompat.Callback {

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            // The category and query choose the songs, and the music id chooses the starting song
            // among them.
            String category = MediaIdUtils.getCategory(mediaId);
            String query = MediaIdUtils.getQuery(mediaId);
            playQueue(category, query, MediaIdUtils.getMusicId(mediaId));
        }

        /**
         * An empty or null query plays all songs.
         */
        @Override
        public void onPlayFromSearch(String query, Bundle extras) {
            // Example: the query "love" keeps songs whose title, artist or album contains it in
            // any case; a null or empty query becomes the CATEGORY_SEARCH marker, which matches
            // everything.
            playQueue(CATEGORY_SEARCH, query == null || query.isEmpty() ? CATEGORY_SEARCH : query, null);
        }

        /**
         * After the end of the queue play starts its last song again.
         */
        @Override
        public void onPlay() {
            // There is nothing to resume until a queue has been played, or after a failed load has
            // left player null.
            if (player == null) {
                return;
            }
            // A stopped player sits at its end, so the song is rebuilt from position 0; a paused
            // player resumes where it is.
            if (state == PlaybackStateCompat.STATE_STOPPED) {
                prepareSong(0, true);
            } else {
                start(player.getCurrentPosition());
            }
        }

        @Override
        public void onPause() {
            // Only a playing player is paused, so a repeated pause does not send the state again.
            if (player != null && state == PlaybackStateCompat.STATE_PLAYING) {
                player.pause();
                setState(PlaybackStateCompat.STATE_PAUSED, player.getCurrentPosition());
            }
        }

        @Override
        public void onSkipToNext() {
            // At the last song this does nothing; the queue does not wrap around.
            if (queueIndex < queue.size() - 1) {
                skipTo(queueIndex + 1);
            }
        }

        /**
         * On the first song this restarts it.
         */
        @Override
        public void onSkipToPrevious() {
            if (queueIndex > 0) {
                skipTo(queueIndex - 1);
            } else if (player != null) {
                // Keeps the current state, so a song that is playing goes on from its start.
                onSeekTo(0);
            }
        }

        /**
         * The state carries the target position at once; the player may complete the seek later.
         */
        @Override
        public void onSeekTo(long pos) {
            if (player != null) {
                // MediaPlayer takes an int, so the millisecond position is narrowed to int.
                player.seekTo((int) pos);
                setState(state, pos);
            }
        }
    }

    /**
     * Makes the songs of category/query the queue and plays the one with musicId (the first one
     * when it is not among them). A queue that differs from the current one is sent with
     * QUEUE_CHANGED, otherwise only its new index.
     */
    private void playQueue(String category, String query, String musicId) {
        // When no song matches, nothing changes: the old queue and player stay as they were.
        List<MediaMetadataCompat> songs = songsFor(category, query);
        if (songs.isEmpty()) {
            LogHelper.logDebug(TAG, "No songs for ", category, "/", query);
            return;
        }
        ArrayList<MediaSessionCompat.QueueItem> items = new ArrayList<>();
        int index = 0;
        for (int i = 0; i < songs.size(); i++) {
            MediaMetadataCompat song = songs.get(i);
            String id = song.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            // Without a match, index stays 0. A null musicId, as a search passes, never equals an
            // id, so the queue starts at its first song.
            if (id.equals(musicId)) {
                index = i;
            }
            MediaDescriptionCompat description = new MediaDescriptionCompat.Builder()
                    .setMediaId(MediaIdUtils.createMediaId(id, category, query))
                    .setTitle(song.getString(MediaMetadataCompat.METADATA_KEY_TITLE))
                    .setSubtitle(song.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    .setIconUri(Uri.parse(song.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)))
                    .build();
            // Each queue item's id is the song's position in this list.
            items.add(new MediaSessionCompat.QueueItem(description, i));
        }
        // The queues are compared by media id only, in order. Example: tapping another song of the
        // album already queued gives the same ids, so queueChanged is false, the session's queue
        // is left alone and only the new index is broadcast.
        boolean queueChanged = !mediaIds(items).equals(mediaIds(queue));
        queueSongs = songs;
        queue = items;
        queueIndex = index;
        if (queueChanged) {
            session.setQueue(queue);
        }
        sendQueue(ACTION_QUEUE_CHANGED, queueChanged);
        // Playback starts from 0 even when the tapped song was already playing.
        prepareSong(0, true);
    }

    /**
     * All songs of the MediaStore that belong to category/query; an album's are ordered by track
     * number.
     */
    private List<MediaMetadataCompat> songsFor(String category, String query) {
        List<MediaMetadataCompat> songs = new ArrayList<>();
        // Every call loads the whole MediaStore song list and filters it here.
        Iterator<MediaMetadataCompat> all = new MediaStoreSongSource(this).loadSongs(this);
        while (all.hasNext()) {
            MediaMetadataCompat song = all.next();
            boolean belongs;
            if (CATEGORY_ALBUM.equals(category)) {
                // Album and artist need an exact, case-sensitive name match; any other category is
                // treated as a search.
                belongs = query.equals(song.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
            } else if (CATEGORY_ARTIST.equals(category)) {
                belongs = query.equals(song.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
            } else {
                belongs = matches(song, query);
            }
            if (belongs) {
                songs.add(song);
            }
        }
        if (CATEGORY_ALBUM.equals(category)) {
            // getLong gives 0 for a song with no track number, so such songs sort first; the sort
            // is stable, so songs with equal numbers keep their MediaStore order.
            Collections.sort(songs, (a, b) -> Long.compare(
                    a.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER),
                    b.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER)));
        }
        return songs;
    }

    /**
     * True when the title, artist or album contains the query, ignoring case; "__BY_SEARCH__"
     * matches every song.
     */
    private static boolean matches(MediaMetadataCompat song, String query) {
        // The marker is checked before lowercasing, so it is compared exactly.
        if (CATEGORY_SEARCH.equals(query)) {
            return true;
        }
        // Both sides are lowercased with the default locale, so the containment test is
        // case-insensitive.
        String lowerQuery = query.toLowerCase();
        for (String key : new String[]{MediaMetadataCompat.METADATA_KEY_TITLE,
                MediaMetadataCompat.METADATA_KEY_ARTIST, MediaMetadataCompat.METADATA_KEY_ALBUM}) {
            String value = song.getString(key);
            // A missing field is skipped rather than rejecting the whole song.
            if (value != null && value.toLowerCase().contains(lowerQuery)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Lets two queues be compared by content, since QueueItem ids are only list positions.
     */
    private static List<String> mediaIds(List<MediaSessionCompat.QueueItem> items) {
        List<String> ids = new ArrayList<>();
        for (MediaSessionCompat.QueueItem item : items) {
            ids.add(item.getDescription().getMediaId());
        }
        return ids;
    }

    private void skipTo(int index) {
        // The index is broadcast before the song loads; the queue itself is not sent again because
        // it has not changed.
        queueIndex = index;
        sendQueue(ACTION_QUEUE_CHANGED, false);
        prepareSong(0, true);
    }

    /**
     * Loads the current queue song into a new player on the stream Preferences chooses, with the
     * kept balance, at position (ms); plays it or leaves it paused.
     */
    private void prepareSong(int position, boolean play) {
        // queueIndex must already point into queueSongs; every caller either has just set it or
        // has a player from an earlier call.
        MediaMetadataCompat song = queueSongs.get(queueIndex);
        String path = song.getString(SOURCE_KEY);
        // The old player is released before the new one is built, so if the load below fails,
        // player stays null and onPlay, onPause and onSeekTo do nothing.
        releasePlayer();
        MediaPlayer mp = new MediaPlayer();
        // The stream type has to be set before prepare to take effect.
        mp.setAudioStreamType(Preferences.getInstance().getStreamType(this));
        // The service itself receives completion, which drives onCompletion's repeat or advance.
        mp.setOnCompletionListener(this);
        try {
            mp.setDataSource(path);
            // prepare is synchronous and blocks the calling thread until the file is ready.
            mp.prepare();
        } catch (IOException e) {
            LogHelper.logError(TAG, e, "Cannot play ", path);
            mp.release();
            // The error state is sent at position 0, and the session keeps the previous song's
            // metadata.
            setState(PlaybackStateCompat.STATE_ERROR, 0);
            return;
        }
        player = mp;
        // Pan is applied to every new player, since volume does not carry over from the released
        // one.
        applyPan();
        if (position > 0) {
            player.seekTo(position);
        }
        // Metadata is set only after a successful prepare, so controllers never show a song that
        // failed to load.
        session.setMetadata(song);
        if (play) {
            start(position);
        } else {
            setState(PlaybackStateCompat.STATE_PAUSED, position);
        }
    }

    /**
     * Position (ms) is where playback starts, given since a pending seek may not have landed yet.
     */
    private void start(long position) {
        player.start();
        // The session is activated on each start so controllers can see and drive it.
        session.setActive(true);
        setState(PlaybackStateCompat.STATE_PLAYING, position);
    }

    private void applyPan() {
        if (player != null) {
            // The defaults of 1.0 give full volume on each side until a pan broadcast stores other
            // levels.
            player.setVolume(settings.getFloat("panLeft", 1.0f), settings.getFloat("panRight", 1.0f));
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Position is in ms; only a playing state advances at speed 1.
     */
    private void setState(int newState, long position) {
        state = newState;
        // Example: setState(STATE_PLAYING, 30000) tells controllers the song was at 30 s at this
        // moment and moving at speed 1, so they can extrapolate the position; a paused or stopped
        // state stays at 30 s.
        session.setPlaybackState(new PlaybackStateCompat.Builder()
                .setActions(ACTIONS)
                .setState(newState, position, newState == PlaybackStateCompat.STATE_PLAYING ? 1.0f : 0f)
                .build());
    }

    /**
     * Sends the queue index, and the queue itself when withQueue is set.
     */
    private void sendQueue(String action, boolean withQueue) {
        Intent intent = new Intent(action);
        if (withQueue) {
            // QueueItem is Parcelable, so the whole list travels inside the intent.
            intent.putParcelableArrayListExtra("queue", queue);
        }
        intent.putExtra("queueIndex", queueIndex);
        // Sent as an ordinary broadcast that any registered receiver can get.
        sendBroadcast(intent);
    }
}
