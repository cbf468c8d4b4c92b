/*
 * Groups songs under a directory path and display name, and carries that group between Android
 * components as a Parcelable. Songs are added one at a time and read back either as Song objects
 * or as a flat metadata list. writeToParcel and the Parcel constructor must keep the same field
 * order: path, name, a presence byte, then the song list, or a restored folder gets its fields
 * shifted.
 */
package com.player.emp.model.mediastore;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.media.MediaMetadataCompat;

import java.util.ArrayList;

public class Folder implements Parcelable {
    private String path;
    private String name;
    /**
     * Starts empty from the public constructor; it is null only when restored from a parcel that
     * was written with a null list.
     */
    private ArrayList<Song> songs;
    public Folder(String path, String name) {
        this.path = path;
        this.name = name;
        this.songs = new ArrayList<Song>();
    }
    public String getPath() {
        return this.path;
    }
    public void addSong(Song song) {
        this.songs.add(song);
    }
    public String getName() {
        return this.name;
    }
    public ArrayList<Song> getSongs() { return this.songs; }
    public int getSongCount() { return this.songs.size(); }
    @Override
    public int describeContents() {
        return 0;
    }
    /**
     * Android uses this to rebuild folders from a parcel; the raw-typed overrides delegate to the
     * two typed helpers.
     */
    public static final Parcelable.Creator<Folder> CREATOR = new Parcelable.Creator() {
        public Folder newFromParcel(Parcel in) {
            return new Folder(in);
        }
        public Folder[] newFolderArray(int size) {
            return new Folder[size];
        }
        @Override
        public Object createFromParcel(Parcel in) {
            return newFromParcel(in);
        }
        @Override
        public Object[] newArray(int size) {
            return newFolderArray(size);
        }
    };
    protected Folder(Parcel in) {
        this.path = in.readString();
        this.name = in.readString();
        // The marker byte tells whether a list follows; 0x01 means writeToParcel found a non-null
        // list.
        if (in.readByte() == 0x01) {
            this.songs = new ArrayList<Song>();
            in.readList(this.songs, Song.class.getClassLoader());
        } else {
            this.songs = null;
        }
    }
    /**
     * Copies each song's metadata, in list order, into a new list, so adding or removing entries
     * in the result leaves the folder's songs as they were.
     */
    public ArrayList<MediaMetadataCompat> getMetadataList() {
        ArrayList<MediaMetadataCompat> list = new ArrayList<MediaMetadataCompat>();
        for (int i = 0; i < this.getSongs().size(); i++) {
            list.add(this.getSongs().get(i).getMetadata());
        }
        return list;
    }
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(path);
        out.writeString(name);
        if (songs == null) {
            out.writeByte((byte) (0x00));
        } else {
            out.writeByte((byte) (0x01));
            out.writeList(songs);
        }
    }
}
