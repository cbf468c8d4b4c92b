/*
 * Contract for any loader that hands out song metadata as an iterator.
 */
package com.player.emp.model;

import android.content.Context;
import android.support.v4.media.MediaMetadataCompat;

import java.util.Iterator;

public interface SongSource {
    Iterator<MediaMetadataCompat> loadSongs(Context context);
}
