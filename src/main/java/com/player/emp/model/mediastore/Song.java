/*
 * Wraps one song's metadata so it can be grouped by folder and passed through a Parcel. The file
 * path is read from the DATE metadata key, where MediaStoreSongSource stores it, and the parent
 * directory path and name are derived from that path. The parcel form writes metadata, extra and
 * palette in that order, and the Parcel constructor reads them back in the same order.
 */
package com.player.emp.model.mediastore;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.graphics.Palette;

import java.io.File;

public class Song implements Parcelable {
    private MediaMetadataCompat metadata;
    private String extra;
    private Palette palette;

    public Song(MediaMetadataCompat metadata) {
        this.metadata = metadata;
    }
    /**
     * For a path of /music/rock/a.mp3 this gives /music/rock.
     */
    public String getParentPath() {
        return new File(this.getPath()).getParent();
    }
    /**
     * For a path of /music/rock/a.mp3 this gives rock.
     */
    public String getParentName() {
        return new File(this.getPath()).getParentFile().getName();
    }
    public MediaMetadataCompat getMetadata() { return this.metadata; }
    public String getPath() { return this.metadata.getString(MediaMetadataCompat.METADATA_KEY_DATE); }
    @Override
    public int describeContents() {
        return 0;
    }
    public static final Parcelable.Creator<Song> CREATOR = new Parcelable.Creator() {
        public Song newFromParcel(Parcel in) {
            return new Song(in);
        }
        public Song[] newSongArray(int size) {
            return new Song[size];
        }
        @Override
        public Object createFromParcel(Parcel in) {
            return newFromParcel(in);
        }
        @Override
        public Object[] newArray(int size) {
            return newSongArray(size);
        }
    };
    protected Song(Parcel in) {
        // Fields come back in write order; readValue relies on the type tag that writeValue stores
        // with each value.
        metadata = (MediaMetadataCompat) in.readValue(MediaMetadataCompat.class.getClassLoader());
        extra = in.readString();
        palette = (Palette) in.readValue(Palette.class.getClassLoader());
    }
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(metadata);
        dest.writeString(extra);
        dest.writeValue(palette);
    }
}
