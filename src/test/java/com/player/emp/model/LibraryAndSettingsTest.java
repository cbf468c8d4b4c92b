/*
 * Checks MediaStoreSongSource against the fixed six-song library that Host puts in place, then
 * checks the Preferences singleton across simulated restarts. The first test reads every song,
 * album and artist the source builds, and the track order of one album. The second sets options,
 * reloads Preferences twice and shows that a stored first_start of 1 makes the next load reset
 * them. Each reload goes through Host.restartPreferences, which drops the singleton and loads it
 * again, so values seen afterwards come only from the "settings" preferences.
 */
package com.player.emp.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.support.v4.media.MediaMetadataCompat;

import com.player.emp.host.Host;
import com.player.emp.model.mediastore.MediaStoreSongSource;
import com.player.emp.util.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The song source over the MediaStore and the settings kept across starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryAndSettingsTest {

    /**
     * Art URI expected for every song and album here that has no cover image of its own.
     */
    private static final String DEFAULT_ART = "android.resource://com.player.emp/2130837631";

    @Test
    public void songSourceReadsTheMediaStore() throws Exception {
        File artDir = Files.createTempDirectory("emp-art").toFile();
        Host.installSampleLibrary(artDir);
        MediaStoreSongSource source = new MediaStoreSongSource(RuntimeEnvironment.getApplication());

        Map<String, MediaMetadataCompat> songs = new HashMap<>();
        // Titles are unique in this library, so keying by title keeps all six songs; a repeated
        // title would overwrite the earlier entry and lower the count.
        for (Iterator<MediaMetadataCompat> it = source.loadSongs(RuntimeEnvironment.getApplication()); it.hasNext(); ) {
            MediaMetadataCompat song = it.next();
            songs.put(song.getString(MediaMetadataCompat.METADATA_KEY_TITLE), song);
        }
        assertEquals(6, songs.size());
        MediaMetadataCompat night = songs.get("Night Train");
        // The media id is the MediaStore row id as a string: Night Train is row 3.
        assertEquals("3", night.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
        assertEquals("The Quiet Hours", night.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertEquals("City Lights", night.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals(240000, night.getLong(MediaMetadataCompat.METADATA_KEY_DURATION));
        assertEquals(1, night.getLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER));
        // The source carries the file path under the DATE key, not the year 2021 that the library
        // gives this song.
        assertEquals("/sdcard/Music/The Quiet Hours/City Lights/01 Night Train.mp3",
                night.getString(MediaMetadataCompat.METADATA_KEY_DATE));
        // Several genres are joined with a comma and no space: Rock and Blues give "Rock,Blues".
        assertEquals("Rock,Blues", night.getString(MediaMetadataCompat.METADATA_KEY_GENRE));
        assertEquals(DEFAULT_ART, night.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        MediaMetadataCompat paper = songs.get("Paper Boats");
        // A song with no genre gets the text "<unknown>".
        assertEquals("<unknown>", paper.getString(MediaMetadataCompat.METADATA_KEY_GENRE));
        assertEquals("file://" + new File(artDir, Host.FIRST_LIGHT_ART).getPath(),
                songs.get("Silver Road").getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));

        Map<String, MediaMetadataCompat> albums = byKey(source.getAlbums(), MediaMetadataCompat.METADATA_KEY_ALBUM);
        // Four albums: First Light, City Lights, Small Rooms and Download, the last holding the
        // unknown artist's song.
        assertEquals(4, albums.size());
        assertEquals("Aria Lane", albums.get("First Light").getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        assertTrue(albums.get("First Light").getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI).startsWith("file://"));
        assertEquals(DEFAULT_ART, albums.get("Small Rooms").getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));

        MediaMetadataCompat aria = byKey(source.getArtists(), MediaMetadataCompat.METADATA_KEY_ARTIST).get("Aria Lane");
        // For artists the ALBUM key holds the album count as a string: Aria Lane has First Light
        // and Small Rooms, so "2", and three tracks in all.
        assertEquals("2", aria.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        assertEquals(3, aria.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS));

        // By title Harbor would come first: an album plays in track order.
        List<MediaMetadataCompat> cityLights = source.getSongsByAlbum(
                Long.parseLong(albums.get("City Lights").getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)));
        assertEquals(2, cityLights.size());
        assertEquals("Night Train", cityLights.get(0).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        assertEquals("Harbor", cityLights.get(1).getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void settingsSurviveARestartUntilFirstStartResetsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Preferences prefs = Host.restartPreferences();
        prefs.setEarpieceMode(true);
        prefs.setFullscreenMode(true);
        prefs.setCanDownloadImage(true);

        // A second load must read the options back from storage, because the singleton that held
        // them was dropped.
        prefs = Host.restartPreferences();
        assertTrue(prefs.isEarpieceMode());
        assertTrue(prefs.isFullscreenMode());
        // A stored choice is applied instead of asking again.
        assertFalse(prefs.consumeFirstCheck());
        assertTrue(prefs.canDownloadImageOnMobile);

        SharedPreferences settings = app.getSharedPreferences("settings", 0);
        // A stored first_start of 1 makes the next load reset the options instead of reading them.
        settings.edit().putInt("first_start", 1).commit();
        prefs = Host.restartPreferences();
        assertFalse(prefs.isEarpieceMode());
        assertFalse(prefs.isFullscreenMode());
        // Both reads default to 1, so a 0 proves that the load wrote the reset values back rather
        // than leaving the keys absent.
        assertEquals(0, settings.getInt("first_start", 1));
        assertEquals(0, settings.getInt("earpieceMode", 1));
        // After a reset the first check is handed out once: the first call returns true and the
        // next returns false.
        assertTrue(prefs.consumeFirstCheck());
        assertFalse(prefs.consumeFirstCheck());
        assertFalse(prefs.canDownloadImageOnMobile);
    }

    /**
     * Indexes items by the string under key; a later item with the same value replaces an earlier
     * one, so the map size counts distinct values.
     */
    private static Map<String, MediaMetadataCompat> byKey(List<MediaMetadataCompat> items, String key) {
        Map<String, MediaMetadataCompat> map = new HashMap<>();
        for (MediaMetadataCompat item : items) {
            map.put(item.getString(key), item);
        }
        return map;
    }
}
