/*
 * Shows a two-column vertical staggered grid of cards and picks the adapter according to which
 * list the arguments carry.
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

import com.player.emp.ui.adapters.AlbumsAdapter;
import com.player.emp.ui.adapters.CardAdapter;
import com.player.emp.ui.layout.EmpGridLayoutManager;

import java.util.ArrayList;

/**
 * Two-column grid of album cards (argument "albumsList") or artist cards ("artistsList").
 */
public class MediaGridFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView grid = new RecyclerView(getContext());
        grid.setLayoutManager(new EmpGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL));
        // albumsList wins when it is present; otherwise the artists list is read and handed to
        // CardAdapter.
        ArrayList<MediaMetadataCompat> albums = getArguments().getParcelableArrayList("albumsList");
        // The adapters cast their context to Activity for the card transitions.
        if (albums != null) {
            grid.setAdapter(new AlbumsAdapter(albums, getActivity()));
        } else {
            ArrayList<MediaMetadataCompat> artists = getArguments().getParcelableArrayList("artistsList");
            grid.setAdapter(new CardAdapter(artists, getActivity()));
        }
        return grid;
    }
}
