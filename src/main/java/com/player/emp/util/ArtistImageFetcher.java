/*
 * Looks up artist and album images from a web service. The public methods build a query, and fetch
 * sends it to the configured base URL, reads the JSON reply and returns the last non-empty image
 * URL, or null. Every failure, from a non-200 reply to malformed JSON, ends in null rather than an
 * exception. The network calls block the calling thread.
 */
package com.player.emp.util;

import android.content.Context;

import com.player.emp.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Online image lookup of artists and albums: a music-metadata web service (artist.getinfo /
 * album.getinfo, JSON) answers with image URLs of several sizes. Its base URL is the
 * "image_service_url" setting, by default R.string.image_service_url. Call it off the main thread.
 */
public class ArtistImageFetcher {

    private static final String TAG = LogHelper.makeLogTag(ArtistImageFetcher.class);

    /**
     * The URL of the artist's largest image, or null when there is none or the lookup fails.
     */
    public static String getArtistImageUrl(Context context, String artist) {
        // The reply carries its image list under the "artist" object.
        return fetch(context, "artist", "method=artist.getinfo&artist=" + encode(artist));
    }

    /**
     * The URL of the album's largest image, or null when there is none or the lookup fails.
     * The artist may be null.
     */
    public static String getAlbumImageUrl(Context context, String artist, String album) {
        String query = "method=album.getinfo";
        if (artist != null)
            query += "&artist=" + encode(artist);
        return fetch(context, "album", query + "&album=" + encode(album));
    }

    private static String fetch(Context context, String key, String query) {
        // The base is read on every call, so a changed setting takes effect at the next lookup.
        String base = context.getSharedPreferences("settings", Context.MODE_PRIVATE)
                .getString("image_service_url", context.getString(R.string.image_service_url));
        HttpURLConnection connection = null;
        try {
            // A base that already has a query string gets "&", otherwise "?"; format=json is
            // always appended last.
            URL url = new URL(base + (base.contains("?") ? "&" : "?") + query + "&format=json");
            connection = (HttpURLConnection) url.openConnection();
            // Connecting and reading each time out after 10 s; a timeout is an IOException and
            // yields null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Any status other than 200 returns null before the body is read; the finally block
            // still disconnects.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            StringBuilder body = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            try {
                String line;
                // Lines are joined without separators, which the JSON parser does not need.
                while ((line = reader.readLine()) != null)
                    body.append(line);
            } finally {
                reader.close();
            }
            // The sizes run from small to mega: the last non-empty one is the largest.
            JSONArray images = new JSONObject(body.toString()).getJSONObject(key).getJSONArray("image");
            String largest = null;
            // Example: texts small "a", medium "b", large "" and extralarge "" give "b".
            for (int i = 0; i < images.length(); i++) {
                String text = images.getJSONObject(i).optString("#text");
                if (!text.isEmpty())
                    largest = text;
            }
            return largest;
        } catch (IOException | JSONException e) {
            LogHelper.logError(TAG, e, "Image lookup failed: ", query);
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (IOException e) {
            // UTF-8 is always supported, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }
}
