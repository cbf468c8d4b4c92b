/*
 * Builds folder cards from the argument's track list: each track is wrapped in a Song and grouped
 * under a Folder keyed by the song's parent path. The folders are then handed to FolderAdapter in
 * a two-column vertical staggered grid.
 */
package com.player.emp.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.player.emp.model.mediastore.Folder;
import com.player.emp.model.mediastore.Song;
import com.player.emp.ui.adapters.FolderAdapter;
import com.player.emp.ui.layout.EmpGridLayoutManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Grid of folder cards: the songs of argument "tracksList" grouped by their folder, in order of
 * first appearance. A tap opens the folder's detail.
 */
public class FoldersFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ArrayList<MediaMetadataCompat> tracks = getArguments().getParcelableArrayList("tracksList");
        // LinkedHashMap keeps the order of first appearance. Example: tracks in /a, /b and /a give
        // folder /a with two songs, then /b with one.
        LinkedHashMap<String, Folder> folders = new LinkedHashMap<>();
        for (MediaMetadataCompat track : tracks) {
            Song song = new Song(track);
            Folder folder = folders.get(song.getParentPath());
            if (folder == null) {
                folder = new Folder(song.getParentPath(), song.getParentName());
                // The map is stored by folder.getPath() but looked up by song.getParentPath(), so
                // the two must agree for songs to join one folder.
                folders.put(folder.getPath(), folder);
            }
            // Songs are added in track-list order.
            folder.addSong(song);
        }

        RecyclerView grid = new RecyclerView(getContext());
        grid.setLayoutManager(new EmpGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        grid.setAdapter(new FolderAdapter(new ArrayList<>(folders.values()), getActivity()));
        return grid;
    }
}
