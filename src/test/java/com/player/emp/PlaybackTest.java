/*
 * Drives MusicPlayerActivity, its fragments and SettingsActivity under Robolectric while playback
 * runs through the media session. setUp installs Host into a fresh temporary directory and records
 * every MediaPlayer the shadow creates, so a test can count players made by an action and inspect
 * the newest. Tests act through clicks, key events, seek bar listeners, broadcasts and the
 * controller's transport controls, then call Host.idle or Host.deliverServiceCommands to let the
 * work run. frames draws the window while advancing the looper so that panel and pager slides
 * finish. Checks go through assertPlaying, the views and the recorded players.
 */
package com.player.emp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.player.emp.host.Host;
import com.player.emp.host.ImageServiceStandIn;
import com.player.emp.ui.MusicPlayerActivity;
import com.player.emp.ui.SettingsActivity;
import com.player.emp.ui.adapters.FragmentCachePagerAdapter;
import com.player.emp.ui.fragment.FullscreenPlayerFragment;
import com.player.emp.ui.fragment.QueueDetailFragment;
import com.player.emp.util.MediaIdUtils;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Playing through the app as it joins MusicService: the Tracks tab and the mini controls, the
 * full player's transport, repeat and queue view, the queue broadcast, the settings' balance and
 * earpiece mode, and voice search.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

    /**
     * Only installed and stopped here; no test reads it.
     */
    private ImageServiceStandIn images;
    // The MediaPlayers the service has made, newest last.
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        images = Host.install(Files.createTempDirectory("emp-playback").toFile());
        // Every MediaPlayer Robolectric creates is recorded in order, so players.size() before and
        // after an action shows how many new players it made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void tearDown() {
        images.stop();
    }

    @Test
    public void tapOnTrackPlaysItInMiniControlsWithEqualizer() {
        MusicPlayerActivity activity = start(new Intent());
        // The Tracks page is item 0 of the pager, and its fragment's view is the list.
        RecyclerView list = (RecyclerView) ((FragmentCachePagerAdapter) ((ViewPager) activity
                .findViewById(R.id.pager)).getAdapter()).getFragment(0).getView();
        // row finds only rows that are laid out, so the track must be visible on the first screen.
        row(list, "Night Train").performClick();
        Host.idle();

        MediaControllerCompat controller = activity.getSupportMediaController();
        // The metadata's media id is the bare music id, not the full category/query|id form.
        assertPlaying(controller, "3", "Night Train", PlaybackStateCompat.STATE_PLAYING);
        View controls = activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_playback_controls).getView();
        assertEquals("Night Train", text(controls, R.id.title));
        assertEquals("The Quiet Hours", text(controls, R.id.artist));
        // The sliding panel moves only when drawn, so frames runs before its state is read.
        frames(activity);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, activity.slidingPanel.getPanelState());
        // The playing row shows a running equalizer animation; once paused, the icon is no longer
        // an AnimationDrawable.
        assertTrue(((AnimationDrawable) eqIcon(row(list, "Night Train"))).isRunning());

        controls.findViewById(R.id.play_pause).performClick();
        Host.idle();
        assertEquals(PlaybackStateCompat.STATE_PAUSED, controller.getPlaybackState().getState());
        assertFalse(eqIcon(row(list, "Night Train")) instanceof AnimationDrawable);
        controls.findViewById(R.id.play_pause).performClick();
        Host.idle();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, controller.getPlaybackState().getState());

        // A click on the mini controls expands the panel to the full player.
        controls.performClick();
        frames(activity);
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, activity.slidingPanel.getPanelState());

        // Expanded, the volume keys move the player's volume bar; back collapses the panel.
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The stream volume before the key press, so the expected step can be computed from it.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // The volume bar shows the stream volume after one step up.
        assertEquals(volume + 1, ((SeekBar) playerView(activity).findViewById(R.id.volumeBar)).getProgress());
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        // Back, with the panel expanded, collapses it instead of leaving the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        frames(activity);
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, activity.slidingPanel.getPanelState());
    }

    @Test
    public void fullPlayerNextAndPreviousWalkTheAlbumAndFollowTheTrack() throws Exception {
        MusicPlayerActivity activity = start(new Intent());
        MediaControllerCompat controller = activity.getSupportMediaController();
        // Plays the second item of the First Light album queue, where Blue Morning is first and
        // Silver Road second.
        controller.getTransportControls().playFromMediaId(
                MediaIdUtils.createMediaId("2", "_BY_ALBUM__", "First Light"), null);
        Host.idle();
        // Another queue answer sets the cover flow up again, as each new queue does.
        activity.sendBroadcast(new Intent("com.android.emp.REQUEST_QUEUE_BROADCAST"));
        Host.idle();
        View player = playerView(activity);

        // From the second item, previous plays the first one, once.
        int made = players.size();
        player.findViewById(R.id.prev).performClick();
        frames(activity);
        assertPlaying(controller, "1", "Blue Morning", PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Blue Morning", text(playerView(activity), R.id.line1));
        // Exactly one new player: previous started the first track once, not twice.
        assertEquals(made + 1, players.size());

        player.findViewById(R.id.next).performClick();
        frames(activity);
        assertPlaying(controller, "2", "Silver Road", PlaybackStateCompat.STATE_PLAYING);
        assertEquals("Silver Road", text(playerView(activity), R.id.line1));

        // Later than 3 s into the track (here after a seek to 0:10) previous restarts it.
        SeekBar seekBar = (SeekBar) player.findViewById(R.id.seekBar1);
        // 10000 ms is 0:10, well past the 3 s point at which previous restarts instead.
        seekBar.setProgress(10000);
        // setProgress does not count as a user move, so the listener's stop-tracking call stands
        // in for the user releasing the thumb, which is where the seek is sent.
        shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
        Host.idle();
        // The session's state reports the new position right after the seek.
        assertEquals(10000, controller.getPlaybackState().getPosition());
        // A position tick from before the seek may have come after it: the next one follows it.
        for (int i = 0; i < 20 && seekBar.getProgress() < 10000; i++) {
            Thread.sleep(100);
            Host.idle();
        }
        player.findViewById(R.id.prev).performClick();
        frames(activity);
        assertPlaying(controller, "2", "Silver Road", PlaybackStateCompat.STATE_PLAYING);
        // Restarted, the same track plays from under 3 s.
        assertTrue(controller.getPlaybackState().getPosition() < 3000);
    }

    @Test
    public void repeatReplaysTheTrackElseTheNextOnePlays() {
        MusicPlayerActivity activity = start(new Intent());
        MediaControllerCompat controller = activity.getSupportMediaController();
        controller.getTransportControls().playFromMediaId(
                MediaIdUtils.createMediaId("1", "_BY_ALBUM__", "First Light"), null);
        Host.idle();
        // Toggles repeat on; deliverServiceCommands passes the command to the service before the
        // track is played out.
        playerView(activity).findViewById(R.id.repeat).performClick();
        Host.deliverServiceCommands();

        int made = players.size();
        // 201000 ms is the duration given for Blue Morning.
        playToTheEnd(controller, 201000);
        assertPlaying(controller, "1", "Blue Morning", PlaybackStateCompat.STATE_PLAYING);
        // Repeat replays through one new player, and that player is the one playing.
        assertEquals(made + 1, players.size());
        assertTrue(players.get(made).isPlaying());

        // A second click turns repeat off, so the end of the track now moves to the next item.
        playerView(activity).findViewById(R.id.repeat).performClick();
        Host.deliverServiceCommands();
        playToTheEnd(controller, 201000);
        assertPlaying(controller, "2", "Silver Road", PlaybackStateCompat.STATE_PLAYING);
    }

    @Test
    public void queueViewMarksTheCurrentItemAndTheQueueAnswersItsRequest() throws Exception {
        MusicPlayerActivity activity = start(new Intent());
        activity.getSupportMediaController().getTransportControls().playFromMediaId(
                MediaIdUtils.createMediaId("2", "_BY_ALBUM__", "First Light"), null);
        Host.idle();

        // The receiver is registered before the request, and the last answer is used, since
        // earlier queue broadcasts may also have arrived.
        List<Intent> answers = new ArrayList<>();
        activity.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, new IntentFilter("com.android.emp.SENDING_QUEUE_BROADCAST"));
        activity.sendBroadcast(new Intent("com.android.emp.REQUEST_QUEUE_BROADCAST"));
        Host.idle();
        Intent answer = answers.get(answers.size() - 1);
        ArrayList<MediaSessionCompat.QueueItem> queue = answer.getParcelableArrayListExtra("queue");
        // The album queue has two items and index 1, the second, is current because music id "2"
        // was played.
        assertEquals(2, queue.size());
        assertEquals("Blue Morning", queue.get(0).getDescription().getTitle().toString());
        // Queue items carry the full media id, unlike the metadata checked by assertPlaying.
        assertEquals(MediaIdUtils.createMediaId("2", "_BY_ALBUM__", "First Light"),
                queue.get(1).getDescription().getMediaId());
        assertEquals(1, answer.getIntExtra("queueIndex", -1));

        // The panel is expanded first so the full player's queue button is on screen.
        activity.findViewById(R.id.fragment_playback_controls).performClick();
        frames(activity);
        playerView(activity).findViewById(R.id.queue).performClick();
        Host.idle();
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_player_activity);
        assertTrue(shown instanceof QueueDetailFragment);
        RecyclerView queueList = (RecyclerView) shown.getView().findViewById(R.id.queue_list);
        // The current item's title is drawn in the accent colour and the others are not.
        int accent = activity.getResources().getColor(R.color.bt_accent);
        assertEquals(accent, ((TextView) queueRow(queueList, 1).findViewById(R.id.title)).getCurrentTextColor());
        assertTrue(accent != ((TextView) queueRow(queueList, 0).findViewById(R.id.title)).getCurrentTextColor());

        // Tapping a queue row plays it, and the accent moves to that row.
        queueRow(queueList, 0).performClick();
        Host.idle();
        assertPlaying(activity.getSupportMediaController(), "1", "Blue Morning", PlaybackStateCompat.STATE_PLAYING);
        assertEquals(accent, ((TextView) queueRow(queueList, 0).findViewById(R.id.title)).getCurrentTextColor());

        // The queue button moves the cover back: wait for Glide to show it (bounded).
        ImageView cover = (ImageView) shown.getView().findViewById(R.id.cover);
        // Up to 50 polls, 100 ms apart, for the cover to be shown before the queue button is used
        // again.
        for (int i = 0; i < 50 && cover.getDrawable() == null; i++) {
            Thread.sleep(100);
            Host.idle();
        }
        // The same queue button toggles the view back to the full player.
        shown.getView().findViewById(R.id.queue).performClick();
        Host.idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_player_activity)
                instanceof FullscreenPlayerFragment);
    }

    @Test
    public void settingsBalanceIsAppliedAndKeptAndEarpieceSwitchesTheStream() {
        MusicPlayerActivity activity = start(new Intent());
        activity.getSupportMediaController().getTransportControls().playFromMediaId(
                MediaIdUtils.createMediaId("1", "_BY_ALBUM__", "First Light"), null);
        Host.idle();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SeekBar left = (SeekBar) settings.findViewById(R.id.eqLeft);
        // A progress of 30 gives a left volume of 0.3, while the right channel stays at 1.0.
        left.setProgress(30);
        shadowOf(left).getOnSeekBarChangeListener().onStopTrackingTouch(left);
        Host.idle();
        // The newest player is the one playing the current track.
        ShadowMediaPlayer current = shadowOf(players.get(players.size() - 1));
        assertEquals(0.3f, current.getLeftVolume(), 0.001f);
        assertEquals(1.0f, current.getRightVolume(), 0.001f);
        // A new SettingsActivity reads back 30, so the balance is stored and not held only in the
        // first screen.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(30, ((SeekBar) again.findViewById(R.id.eqLeft)).getProgress());

        // Seeking to 50 s first lets the test check that the switch keeps the position.
        activity.getSupportMediaController().getTransportControls().seekTo(50000);
        Host.idle();
        int before = players.size();
        // The earpiece switch makes one new player on the voice call stream, carrying over the
        // balance, the playing state and the position.
        again.findViewById(R.id.switch_earpiece).performClick();
        Host.deliverServiceCommands();
        assertEquals(before + 1, players.size());
        ShadowMediaPlayer replayed = shadowOf(players.get(before));
        assertEquals(AudioManager.STREAM_VOICE_CALL, replayed.getTheAudioStreamType());
        assertEquals(0.3f, replayed.getLeftVolume(), 0.001f);
        assertTrue(players.get(before).isPlaying());
        // Where the old player was (it played on a little after the seek).
        assertEquals(50000, players.get(before).getCurrentPosition(), 1000);
    }

    @Test
    public void voiceSearchPlaysTheQueryOnceConnected() {
        // The query "harbor" plays the track "Harbor", so matching ignores case.
        Intent search = new Intent(MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
                .putExtra(SearchManager.QUERY, "harbor");
        MusicPlayerActivity activity = start(search);
        // start's idle is enough: the search plays once the activity connects to the service.
        assertPlaying(activity.getSupportMediaController(), "4", "Harbor", PlaybackStateCompat.STATE_PLAYING);
    }

    private static MusicPlayerActivity start(Intent intent) {
        // setup() runs create through resume, and Host.idle then runs the work this startup left
        // pending.
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class, intent).setup().get();
        Host.idle();
        return activity;
    }

    /**
     * A second of frames (one every 100 ms, where a device draws one every 16 ms): the sliding
     * panel's and the pagers' slides advance only when drawn.
     */
    private static void frames(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // A canvas the size of the window; drawing the decor view into it is what advances the
        // running animations.
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 10; i++) {
            decor.draw(canvas);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    /**
     * Seeks to 2 s before the end (ms) and lets the looper's clock pass the end.
     */
    private static void playToTheEnd(MediaControllerCompat controller, int duration) {
        // Seeks to 2 s before the end and advances the clock by 2.5 s, so the track ends 0.5 s
        // before idling stops.
        controller.getTransportControls().seekTo(duration - 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
    }

    private static void assertPlaying(MediaControllerCompat controller, String id, String title, int state) {
        // Fails early when no metadata has been set yet, rather than with a null dereference
        // below.
        MediaMetadataCompat metadata = controller.getMetadata();
        assertNotNull(metadata);
        assertEquals(id, metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals(title, metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(state, controller.getPlaybackState().getState());
    }

    private static View playerView(MusicPlayerActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_player_activity).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View row(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (title.equals(text(list.getChildAt(i), R.id.title))) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("No row " + title);
    }

    private static Drawable eqIcon(View row) {
        return ((ImageView) row.findViewById(R.id.play_eq)).getDrawable();
    }

    private static View queueRow(RecyclerView list, int position) {
        // The row must be laid out, since a position off screen gives no view holder.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
