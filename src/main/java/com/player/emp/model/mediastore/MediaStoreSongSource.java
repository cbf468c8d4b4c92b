/*
 * Reads the device's audio library from Android's MediaStore and turns rows into
 * MediaMetadataCompat. Song rows go through buildMetadata, which runs two more queries per song,
 * one for its genres and one for its album art, so loading N songs costs about 2N extra queries.
 * Listing methods run a query, walk the cursor from its first row and close it before returning a
 * plain list. The context given to the constructor serves every query until loadSongs replaces it
 * with the one it receives.
 */
package com.player.emp.model.mediastore;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.media.MediaMetadataCompat;

import com.player.emp.R;
import com.player.emp.model.SongSource;
import com.player.emp.util.LogHelper;

import java.util.ArrayList;
import java.util.Iterator;

public class MediaStoreSongSource implements SongSource {

    private static final String TAG = LogHelper.makeLogTag(MediaStoreSongSource.class);

    /**
     * buildMetadata looks these columns up by name; loadSongs and both track queries request this
     * same set.
     */
    private static String[] SONG_PROJECTION = new String[]{
            MediaStore.Audio.Media._ID,
            MediaStore.Audio.Media.TRACK,
            MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.TITLE,
            MediaStore.Audio.Media.ALBUM_ID,
            MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.DURATION,
            MediaStore.Audio.Media.DATA,
            MediaStore.Audio.Media.YEAR,
            MediaStore.Audio.Media.COMPOSER
    };

    /**
     * getAlbums looks these columns up by name, so their order here does not matter.
     */
    private static String[] ALBUM_PROJECTION = new String[]{
            MediaStore.Audio.Albums._ID,
            MediaStore.Audio.Albums.ARTIST,
            MediaStore.Audio.Albums.ALBUM,
            MediaStore.Audio.Albums.NUMBER_OF_SONGS,
            MediaStore.Audio.Albums.LAST_YEAR
    };

    /**
     * getArtists reads these by position, so reordering changes which value lands under each key:
     * 0 id, 1 artist name, 2 album count, stored under the album key as a string, 3 track count.
     */
    private static String[] ARTIST_PROJECTION = new String[]{
            MediaStore.Audio.Artists._ID,
            MediaStore.Audio.Artists.ARTIST,
            MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
    };

    /**
     * Requested for the per-song genre lookup; only NAME is read from it.
     */
    private static String[] GENRE_PROJECTION = new String[]{
            MediaStore.Audio.GenresColumns.NAME,
            MediaStore.Audio.Genres._ID
    };

    private Context context;

    public MediaStoreSongSource(Context context) {
        this.context = context;
    }

    private static String getAlbumArtUri(long albumId, Context context) {
        Cursor c = context.getContentResolver().query(
                MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Audio.Albums.ALBUM_ART},
                MediaStore.Audio.Albums._ID + " = ?",
                new String[]{Long.toString(albumId)},
                null
        );
        String uri;
        // moveToFirst must succeed before getString(0) is read, so an album with no row
        // short-circuits to the default without touching column 0.
        boolean hasAlbumArt = c.moveToFirst() && c.getString(0) != null;
        String defaultAlbumArtUri = Uri.parse("android.resource://com.player.emp/" + R.drawable.default_cover).toString();
        uri = hasAlbumArt ? "file://" + c.getString(0) : defaultAlbumArtUri;
        // Closed before returning because this runs once per song or album, and each call opens
        // its own cursor.
        c.close();
        return uri;
    }

    /**
     * Builds metadata for whichever row the cursor already points at and never moves it, so
     * callers control iteration. The song id drives a genre lookup and the album id an album art
     * lookup.
     */
    private MediaMetadataCompat buildMetadata(Cursor c) {

        Uri genreUri = MediaStore.Audio.Genres.getContentUriForAudioId("external", c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID)));
        Cursor genreCursor = this.context.getContentResolver().query(genreUri, GENRE_PROJECTION, null, null, null);
        int genreIndex = genreCursor.getColumnIndexOrThrow(MediaStore.Audio.GenresColumns.NAME);
        String genre = "";
        // Joins every genre of the song with commas; rows Rock and Pop give "Rock,Pop", and delim
        // is empty for the first name so no leading comma appears.
        if (genreCursor.moveToFirst()) {
            String delim = "";
            do {
                genre += delim + genreCursor.getString(genreIndex);
                delim = ",";
            } while (genreCursor.moveToNext());
        }
        genreCursor.close();
        // When the genre cursor had no rows, genre is still the initial literal and becomes
        // <unknown>.
        if (genre == "") genre = "<unknown>";
        long albumId = c.getLong(c.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
        String albumArtUri = getAlbumArtUri(albumId, context);

        // Besides the standard keys, the file path is also stored under the custom key __SOURCE__,
        // and NUM_TRACKS is a fixed value rather than a count of rows.
        return new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, c.getString(c.getColumnIndex(MediaStore.Audio.Media._ID)))
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, c.getString(c.getColumnIndex(MediaStore.Audio.Media.ALBUM)))
                .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, c.getString(c.getColumnIndex(MediaStore.Audio.Media.ARTIST)))
                .putLong(MediaMetadataCompat.METADATA_KEY_DURATION,
                        c.getLong(c.getColumnIndex(MediaStore.Audio.Media.DURATION)))
                .putString(MediaMetadataCompat.METADATA_KEY_GENRE, genre)
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArtUri)
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, c.getString(c.getColumnIndex(MediaStore.Audio.Media.TITLE)))
                .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER,
                        c.getLong(c.getColumnIndex(MediaStore.Audio.Media.TRACK)))
                .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, 5)
                // The file path is kept under DATE; Song reads it from there for folder grouping
                .putString(MediaMetadataCompat.METADATA_KEY_DATE, c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)))
                .putString("__SOURCE__", c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA)))
                .build();
    }

    private final Cursor queryArtists() {
        // artist_key is the MediaStore column meant for sorting artist names.
        String sortOrder = "artist_key";
        return context.getContentResolver().query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, ARTIST_PROJECTION, null, null, sortOrder);
    }

    private final Cursor queryTracksByArtist(Long artistId) {
        String sortOrder = "title_key";
        // The id is appended after the music-only filter, so artist 7 gives the selection
        // is_music=1 AND title != '' AND artist_id=7.
        String whereClause = " AND artist_id="+artistId;
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_PROJECTION, "is_music=1 AND title != ''" + whereClause, null, sortOrder);

    }

    private final Cursor queryTracksByAlbum(Long albumId) {
        // Album tracks are ordered by track number, with ties broken by title key.
        String sortOrder = "track, title_key";
        String whereClause = " AND album_id="+albumId;
        return context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, SONG_PROJECTION, "is_music=1 AND title != ''" + whereClause, null, sortOrder);
    }

    /**
     * Returns an empty list when the query yields null or no rows.
     */
    public ArrayList<MediaMetadataCompat> getArtists() {
        ArrayList<MediaMetadataCompat> list = new ArrayList<MediaMetadataCompat>();
        Cursor cursor = queryArtists();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, cursor.getString(0))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, cursor.getString(1))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, cursor.getString(2))
                    .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, cursor.getInt(3))
                    .build());
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    /**
     * Consumes and closes the cursor: it rewinds to the first row, builds one metadata per row and
     * returns an empty list for a null or empty cursor, so callers must not use the cursor
     * afterwards.
     */
    public ArrayList<MediaMetadataCompat> toMetadataList(Cursor cursor) {
        ArrayList<MediaMetadataCompat> list = new ArrayList<MediaMetadataCompat>();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    list.add(buildMetadata(cursor));
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    public ArrayList<MediaMetadataCompat> getSongsByArtist(Long artistId) {
        return this.toMetadataList(queryTracksByArtist(artistId));
    }

    @Override
    public Iterator<MediaMetadataCompat> loadSongs(Context context) {
        // Replaces the stored context, so later calls such as getAlbums also use this one.
        this.context = context;
        // Query the MediaStore for songs
        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // No selection, so every audio row is loaded, ordered by title.
        Cursor cursor = this.context.getContentResolver().query(uri, SONG_PROJECTION, null, null, MediaStore.Audio.Media.TITLE);
        ArrayList<MediaMetadataCompat> mediaList = new ArrayList<MediaMetadataCompat>();
        // A fresh cursor sits before its first row, so moveToNext visits each row exactly once.
        while (cursor.moveToNext()) {
            mediaList.add(buildMetadata(cursor));
        }
        cursor.close();
        return mediaList.iterator();
    }

    /**
     * Each album costs one extra album art query through getAlbumArtUri; the year comes from
     * LAST_YEAR.
     */
    public ArrayList<MediaMetadataCompat> getAlbums() {
        ArrayList<MediaMetadataCompat> list = new ArrayList<MediaMetadataCompat>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, ALBUM_PROJECTION, null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Column indexes are resolved once, before the loop, because they are the same for
                // every row.
                int idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                int yearIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.LAST_YEAR);
                do {
                    String id = cursor.getString(idIndex);
                    String album = cursor.getString(albumIndex);
                    String artist = cursor.getString(artistIndex);
                    long albumId = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
                    String albumArtUri = getAlbumArtUri(albumId, this.context);
                    int year = cursor.getInt(yearIndex);
                    list.add(new MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, id)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, album)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, albumArtUri)
                            .putLong(MediaMetadataCompat.METADATA_KEY_YEAR, year)
                            .build());
                } while (cursor.moveToNext());
            }
        }
        if (cursor != null) {
            cursor.close();
        }
        return list;
    }

    public ArrayList<MediaMetadataCompat> getSongsByAlbum(Long albumId) {
        return toMetadataList(queryTracksByAlbum(albumId));
    }
}
