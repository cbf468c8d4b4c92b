/*
 * Answers only reads of external audio media, albums, artists and a song's genres, from an
 * in-memory database that addSong fills; unlike the device's MediaStore, it scans no files and
 * refuses writes.
 */
package com.player.emp.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.List;

/**
 * Stand-in for the device's MediaStore (authority "media"), which the host lacks: it answers the
 * app's audio queries (media, albums, artists, a song's genres) from an in-memory SQLite database
 * that the start or a test fills with {@link #addSong}. Register it with
 * Robolectric.setupContentProvider(MediaStoreStandIn.class, "media"). Read-only for the app.
 */
public class MediaStoreStandIn extends ContentProvider {

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, title_key TEXT, artist TEXT,"
                + " artist_id INTEGER, album TEXT, album_id INTEGER, track INTEGER, duration INTEGER,"
                + " _data TEXT, year INTEGER, composer TEXT, is_music INTEGER)");
        db.execSQL("CREATE TABLE album_art (album_id INTEGER PRIMARY KEY, path TEXT)");
        db.execSQL("CREATE TABLE audio_genres (audio_id INTEGER, name TEXT, _id INTEGER)");
        db.execSQL("CREATE VIEW albums AS SELECT album_id AS _id, album, MIN(artist) AS artist,"
                + " COUNT(*) AS numsongs, MAX(year) AS maxyear,"
                + " (SELECT path FROM album_art WHERE album_art.album_id = audio.album_id) AS album_art"
                + " FROM audio GROUP BY album_id");
        db.execSQL("CREATE VIEW artists AS SELECT artist_id AS _id, artist, LOWER(artist) AS artist_key,"
                + " COUNT(DISTINCT album_id) AS number_of_albums, COUNT(*) AS number_of_tracks"
                + " FROM audio GROUP BY artist_id");
        return true;
    }

    /**
     * Adds one song; artist and album ids follow the names, as the MediaStore groups them.
     * albumArt is a file path or null (no embedded art).
     */
    public void addSong(long id, String title, String artist, String album, int track, long durationMs,
                        String path, int year, List<String> genres, String albumArt) {
        ContentValues v = new ContentValues();
        v.put("_id", id);
        v.put("title", title);
        // Title and artist keys are plain lowercase here (see the artists view too), while the
        // device's MediaStore stores collation keys.
        v.put("title_key", title.toLowerCase());
        v.put("artist", artist);
        v.put("artist_id", idFor("artist", artist));
        v.put("album", album);
        long albumId = idFor("album", album);
        v.put("album_id", albumId);
        v.put("track", track);
        v.put("duration", durationMs);
        v.put("_data", path);
        v.put("year", year);
        v.put("is_music", 1);
        db.insert("audio", null, v);
        if (albumArt != null) {
            db.execSQL("INSERT OR REPLACE INTO album_art VALUES (?, ?)", new Object[]{albumId, albumArt});
        }
        for (String genre : genres) {
            db.execSQL("INSERT INTO audio_genres VALUES (?, ?, ?)", new Object[]{id, genre, genre.hashCode()});
        }
    }

    /**
     * The id an artist or album already has, else the next free one.
     */
    private long idFor(String column, String name) {
        try (Cursor c = db.rawQuery("SELECT IFNULL((SELECT " + column + "_id FROM audio WHERE " + column
                + " = ? LIMIT 1), (SELECT IFNULL(MAX(" + column + "_id), 0) + 1 FROM audio))", new String[]{name})) {
            c.moveToFirst();
            return c.getLong(0);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        // Any five-segment path ending in genres lands here, and the caller's selection is
        // ignored; the device's provider would apply it.
        if (path.size() == 5 && "genres".equals(path.get(4))) {
            return db.query("audio_genres", projection, "audio_id = ?", new String[]{path.get(3)}, null, null, sortOrder);
        }
        String table;
        if (uri.equals(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI)) {
            table = "albums";
        } else if (uri.equals(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI)) {
            table = "artists";
        } else if (uri.equals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI)) {
            table = "audio";
        } else {
            throw new IllegalArgumentException("Not a MediaStore audio uri here: " + uri);
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
