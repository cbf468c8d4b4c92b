/*
 * Pairs a media id with its metadata and bases identity on the id alone, so two items with the
 * same id are equal even when their metadata differs.
 */
package com.player.emp.model;

import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;

public class MediaItem {
    public MediaMetadataCompat metadata;
    public final String mediaId;

    public MediaItem(String mediaId, MediaMetadataCompat metadata) {
        this.metadata = metadata;
        this.mediaId = mediaId;
    }
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // The exact class check means a subclass instance never equals a MediaItem.
        if (obj == null || obj.getClass() != MediaItem.class) {
            return false;
        }
        MediaItem other = (MediaItem) obj;
        return TextUtils.equals(this.mediaId, other.mediaId);
    }
    @Override
    public int hashCode() {
        // Hashes only mediaId to match equals; mediaId must be non-null here.
        return mediaId.hashCode();
    }
}
