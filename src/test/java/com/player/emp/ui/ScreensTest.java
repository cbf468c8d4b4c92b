/*
 * Drives the app's activities under Robolectric against the library, image service and bound
 * MusicService that Host.install sets up before every test. Robolectric only records started
 * activities: each test reads the recorded intent with next() and builds the target from it, so a
 * chain of screens is followed one intent at a time. Lists are checked through the rows actually
 * laid out, and texts() asserts that every adapter item has one. Host.idle() runs after each step
 * so that work posted to the main looper has finished before anything is checked.
 */
package com.player.emp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.player.emp.R;
import com.player.emp.host.Host;
import com.player.emp.host.ImageServiceStandIn;
import com.player.emp.ui.adapters.FragmentCachePagerAdapter;
import com.player.emp.ui.tv.TvPlaybackActivity;
import com.player.emp.util.MediaIdUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app's screens as they join: start, the four tabs, the detail screens, the details dialog,
 * the TV forward, the drawer and the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Its shadow records started activities and denied or granted permissions.
     */
    private Application app;
    private ImageServiceStandIn images;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Each test gets a fresh temporary folder for images and art; install also grants the
        // storage permission and binds MusicService.
        images = Host.install(Files.createTempDirectory("emp-screens").toFile());
    }

    @After
    public void tearDown() {
        // Stops this test's HTTP server so no listening socket is left behind.
        images.stop();
    }

    @Test
    public void splashOpensPlayerWhenGrantedAndClosesWhenDenied() {
        // setUp has already granted the permission, so the splash screen goes straight to the
        // player and finishes.
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(MusicPlayerActivity.class.getName(), next().getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // With the permission denied, the splash screen must ask for it and stay open until the
        // answer arrives.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(splash.isFinishing());
        next(); // the system's permission dialog
        // A denied answer finishes the splash screen without starting anything; the null from
        // next() confirms this because the dialog intent was already taken.
        splash.onRequestPermissionsResult(shadowOf(splash).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(splash.isFinishing());
        assertNull(next());
    }

    @Test
    public void castButtonAndAppIndexingRunAgainstTheirStandIns() {
        ActivityController<MusicPlayerActivity> controller =
                Robolectric.buildActivity(MusicPlayerActivity.class).setup();
        // Idling lets the options menu with the cast item be built before it is looked up.
        Host.idle();
        MenuItem cast = shadowOf(controller.get()).getOptionsMenu().findItem(R.id.media_route_menu_item);
        assertTrue(cast.getActionView() instanceof MediaRouteButton);
        // No cast device is found: the button stays hidden and no intro overlay shows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(cast.isVisible());
        // Stopping ends the app indexing action started with the screen.
        controller.pause().stop().destroy();
    }

    @Test
    public void tabsShowTheMediaStore() {
        MusicPlayerActivity player = startPlayer();
        // The songs tab lists titles alphabetically, from Blue Morning to Silver Road.
        assertEquals(Arrays.asList("Blue Morning", "Field Recording", "Harbor", "Night Train", "Paper Boats",
                "Silver Road"), texts(tab(player, 0), R.id.title));
        List<String> albums = Arrays.asList("City Lights", "Download", "First Light", "Small Rooms");
        // This test does not fix the order of albums, so titles are sorted before comparing.
        assertEquals(albums, sorted(texts(tab(player, 1), R.id.card_title)));
        RecyclerView artists = tab(player, 2);
        List<String> names = texts(artists, R.id.card_title);
        List<String> counts = texts(artists, R.id.card_description);
        // Artist rows show album and track counts, with the plural word used even for 1; the
        // unknown artist counts as an artist of its own with the Download album.
        assertEquals("2 Albums • 3 Tracks", counts.get(names.indexOf("Aria Lane")));
        assertEquals("1 Albums • 2 Tracks", counts.get(names.indexOf("The Quiet Hours")));
        assertEquals("1 Albums • 1 Tracks", counts.get(names.indexOf("<unknown>")));
        assertEquals(3, names.size());
        // The fourth tab shows the same four titles as the albums tab.
        assertEquals(albums, sorted(texts(tab(player, 3), R.id.card_title)));
    }

    @Test
    public void cardsOpenTheirDetail() {
        MusicPlayerActivity player = startPlayer();
        DetailActivity album = openCard(tab(player, 1), "City Lights");
        assertEquals("City Lights", ((TextView) album.findViewById(R.id.header_title)).getText().toString());
        // Album detail keeps track order: Night Train (track 1) before Harbor (track 2).
        assertEquals(Arrays.asList("Night Train", "Harbor"), texts(list(album), R.id.title));
        // A tap plays within the album: its queue is the album's tracks.
        row(list(album), "Harbor").performClick();
        Host.idle();
        // The idle above lets the session switch to the tapped track before its metadata is read.
        assertEquals("Harbor", album.getSupportMediaController().getMetadata()
                .getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals(2, album.getSupportMediaController().getQueue().size());

        DetailActivity artist = openCard(tab(player, 2), "Aria Lane");
        // Only the artist's three tracks are checked here, not their order; playing one of them
        // queues all three.
        assertEquals(Arrays.asList("Blue Morning", "Paper Boats", "Silver Road"), sorted(texts(list(artist), R.id.title)));
        row(list(artist), "Paper Boats").performClick();
        Host.idle();
        assertEquals(3, artist.getSupportMediaController().getQueue().size());

        DetailActivity folder = openCard(tab(player, 3), "First Light");
        // The First Light card on this tab opens its two tracks in track order.
        assertEquals(Arrays.asList("Blue Morning", "Silver Road"), texts(list(folder), R.id.title));
    }

    @Test
    public void longPressShowsTrackDetails() {
        MusicPlayerActivity player = startPlayer();
        // A row below the first: the list rebinds its rows as the menu opens.
        row(tab(player, 0), "Harbor").performLongClick();
        Host.idle();
        // The long press opens a list dialog titled with the track; its "Details" row opens a
        // second dialog, fetched again as the latest one.
        MaterialDialog items = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals("Harbor", items.getTitleView().getText().toString());
        row(items.getRecyclerView(), "Details").performClick();
        Host.idle();

        MaterialDialog details = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(details.isShowing());
        View view = details.getCustomView();
        assertEquals("Harbor", text(view, R.id.name));
        assertEquals("City Lights", text(view, R.id.album));
        assertEquals("The Quiet Hours", text(view, R.id.artist));
        // Harbor lasts 198000 ms, which is 3 min 18 s, shown zero-padded as "03:18 min".
        assertEquals("03:18 min", text(view, R.id.duration));
        assertEquals("/sdcard/Music/The Quiet Hours/City Lights/02 Harbor.mp3", text(view, R.id.path));
        assertEquals("0 B", text(view, R.id.size));
    }

    @Test
    public void nowPlayingForwardsByUiMode() {
        // The UI mode type decides where NowPlayingActivity forwards: television goes to
        // TvPlaybackActivity, anything else goes to the player.
        UiModeManager uiMode = (UiModeManager) app.getSystemService(Context.UI_MODE_SERVICE);
        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        assertTrue(Robolectric.buildActivity(NowPlayingActivity.class).setup().get().isFinishing());
        Intent tv = next();
        assertEquals(TvPlaybackActivity.class.getName(), tv.getComponent().getClassName());
        // TvPlaybackActivity, built from the forwarded intent, starts MusicPlayerActivity next.
        Robolectric.buildActivity(TvPlaybackActivity.class, tv).setup();
        assertEquals(MusicPlayerActivity.class.getName(), next().getComponent().getClassName());

        shadowOf(uiMode).setCurrentModeType(Configuration.UI_MODE_TYPE_NORMAL);
        Robolectric.buildActivity(NowPlayingActivity.class).setup();
        assertEquals(MusicPlayerActivity.class.getName(), next().getComponent().getClassName());
    }

    @Test
    public void drawerShowsPlayingTrackAndSwitchesScreens() {
        MusicPlayerActivity player = startPlayer();
        // Plays song 3, Night Train, by a media id whose two categories are both __BY_SEARCH__;
        // idling lets the session publish its metadata.
        player.getSupportMediaController().getTransportControls().playFromMediaId(
                MediaIdUtils.createMediaId("3", "__BY_SEARCH__", "__BY_SEARCH__"), null);
        Host.idle();
        DrawerLayout drawer = (DrawerLayout) player.findViewById(R.id.drawer_layout);
        // Opening the drawer and idling binds its header to the current track.
        drawer.openDrawer(GravityCompat.START);
        Host.idle();
        NavigationView nav = player.getNavigationView();
        assertEquals("Night Train", text(nav, R.id.header_title));
        assertEquals("The Quiet Hours", text(nav, R.id.header_artist));

        // Each round starts from the screen that the previous item opened, so the drawers of the
        // player, settings and about screens are each used once.
        Activity screen = player;
        int[] items = {R.id.navigation_settings, R.id.navigation_about, R.id.navigation_playlists};
        List<Class<? extends Activity>> screens = Arrays.asList( SettingsActivity.class, AboutActivity.class, PlaceholderActivity.class);
        for (int i = 0; i < items.length; i++) {
            drawer = (DrawerLayout) screen.findViewById(R.id.drawer_layout);
            drawer.openDrawer(GravityCompat.START, false);
            ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(items[i], 0);
            // Choosing an item starts nothing while the drawer is open; the start waits until the
            // drawer has closed and the looper has idled.
            assertNull(shadowOf(app).peekNextStartedActivity());
            drawer.closeDrawer(GravityCompat.START, false);
            Host.idle();
            assertTrue(screen.isFinishing());
            Intent intent = next();
            assertEquals(screens.get(i).getName(), intent.getComponent().getClassName());
            // The screen built from the recorded intent becomes the one whose drawer the next
            // round uses.
            screen = Robolectric.buildActivity(screens.get(i), intent).setup().get();
            Host.idle();
        }

        // Back on the settings and about screens opens the player in their place.
        for (Class<? extends Activity> shown : Arrays.asList(SettingsActivity.class, AboutActivity.class)) {
            screen = Robolectric.buildActivity(shown).setup().get();
            screen.onBackPressed();
            assertTrue(screen.isFinishing());
            assertEquals(MusicPlayerActivity.class.getName(), next().getComponent().getClassName());
        }
    }

    @Test
    public void settingsDeleteCacheAndFullscreen() throws Exception {
        // Writes 2048 bytes into the cache folder: 2048 / 1024 gives the "2.0 KB" that the
        // settings screen must show.
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "cover.bin"))) {
            out.write(new byte[2048]);
        }
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        Host.idle();
        assertEquals("Cache usage: 2.0 KB", text(settings.getWindow().getDecorView(), R.id.cacheSize));
        // Deleting asks first; only the positive button of the confirm dialog empties the cache.
        settings.findViewById(R.id.deleteCache).performClick();
        Host.idle();
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        Host.idle();
        assertEquals("Cache usage: 0 B", text(settings.getWindow().getDecorView(), R.id.cacheSize));

        assertFalse(fullscreen(settings));
        ((Switch) settings.findViewById(R.id.switch_fullscreen)).performClick();
        assertTrue(fullscreen(settings));
        // After the reload, a new settings screen must show the stored choice on its switch and
        // apply it to its own window.
        Host.restartPreferences();
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(((Switch) again.findViewById(R.id.switch_fullscreen)).isChecked());
        assertTrue(fullscreen(again));
    }

    /**
     * Both flags must agree, because FLAG_FORCE_NOT_FULLSCREEN overrides FLAG_FULLSCREEN.
     */
    private static boolean fullscreen(Activity activity) {
        int flags = activity.getWindow().getAttributes().flags;
        return (flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0
                && (flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) == 0;
    }

    /**
     * Idles after setup so the tabs' lists are filled before a test reads them.
     */
    private MusicPlayerActivity startPlayer() {
        MusicPlayerActivity player = Robolectric.buildActivity(MusicPlayerActivity.class).setup().get();
        Host.idle();
        return player;
    }

    /**
     * Removes and returns the oldest intent recorded by startActivity, or null when none is left,
     * so each call moves one step along.
     */
    private Intent next() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Selects the tab and returns the list its page shows. */
    private static RecyclerView tab(MusicPlayerActivity player, int position) {
        ((TabLayout) player.findViewById(R.id.tabLayout)).getTabAt(position).select();
        // Idling lets the pager switch page and create the fragment before it is fetched.
        Host.idle();
        ViewPager pager = (ViewPager) player.findViewById(R.id.pager);
        // Each page's fragment view is the RecyclerView itself, taken from the adapter's cache at
        // that position.
        return (RecyclerView) ((FragmentCachePagerAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    private DetailActivity openCard(RecyclerView cards, String title) {
        // The click must record a DetailActivity intent; the detail screen is then built from it
        // and idled so its tracks load.
        row(cards, title).performClick();
        Intent intent = next();
        assertEquals(DetailActivity.class.getName(), intent.getComponent().getClassName());
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
        Host.idle();
        return detail;
    }

    private static RecyclerView list(DetailActivity detail) {
        // The track list sits somewhere inside tracks_list, so the first RecyclerView found below
        // it is used.
        return find((ViewGroup) detail.findViewById(R.id.tracks_list));
    }

    /**
     * Depth-first search returning the first RecyclerView in child order, or null when the group
     * holds none.
     */
    private static RecyclerView find(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof RecyclerView) {
                return (RecyclerView) child;
            }
            if (child instanceof ViewGroup && find((ViewGroup) child) != null) {
                return find((ViewGroup) child);
            }
        }
        return null;
    }

    /** The row of a list (laid out on the screen) that shows the text. */
    private static View row(RecyclerView list, String shown) {
        // Only attached rows are searched, so a row scrolled out of view is not found and the test
        // fails with an AssertionError.
        for (int i = 0; i < list.getChildCount(); i++) {
            ArrayList<View> found = new ArrayList<>();
            // findViewsWithText matches views whose text contains the string, ignoring case, and
            // the first matching row wins.
            list.getChildAt(i).findViewsWithText(found, shown, View.FIND_VIEWS_WITH_TEXT);
            if (!found.isEmpty()) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + shown);
    }

    private static List<String> texts(RecyclerView list, int id) {
        assertNotNull(list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(text(list.getChildAt(i), id));
        }
        // Every adapter item must have a laid-out row, so a list longer than the screen fails here
        // instead of giving partial texts.
        assertEquals(list.getAdapter().getItemCount(), texts.size());
        return texts;
    }

    private static List<String> sorted(List<String> texts) {
        // Sorts in place and returns the same list.
        Collections.sort(texts);
        return texts;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
