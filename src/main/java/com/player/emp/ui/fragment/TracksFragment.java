/*
 * Lists tracks in a vertical RecyclerView through MediaListAdapter2 and refreshes that adapter
 * whenever the session's metadata or playback state changes. The adapter is built in onCreateView,
 * so connectController waits until the view exists. onStart connects and onStop disconnects, so
 * the callback is registered only while the fragment is started.
 */
package com.player.emp.ui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.player.emp.ui.adapters.MediaListAdapter2;
import com.player.emp.ui.layout.EmpLinearLayoutManager;

import java.util.ArrayList;

/**
 * Track list. Argument "tracksList" gives the Tracks tab (search mode: a tap plays within all
 * songs); "detailTracksList" with "mode" (1 album, 2 artist, 6 folder), "queryData" and
 * "backgroundColor" gives a detail screen's list. The rows' play icons follow the session.
 */
public class TracksFragment extends Fragment {

    private MediaListAdapter2 adapter;
    /**
     * Null while the fragment is stopped or before the activity has a controller.
     */
    private MediaControllerCompat controller;

    private final MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            // Any change of metadata or state redraws the rows.
            adapter.refresh();
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            adapter.refresh();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        RecyclerView list = new RecyclerView(getContext());
        list.setLayoutManager(new EmpLinearLayoutManager(getContext()));
        ArrayList<MediaMetadataCompat> tracks = args.getParcelableArrayList("tracksList");
        if (tracks != null) {
            // Mode 0 with a null query marks the Tracks tab.
            adapter = new MediaListAdapter2(tracks, getActivity(), getActivity(), 0, null);
        } else {
            adapter = new MediaListAdapter2(args.<MediaMetadataCompat>getParcelableArrayList("detailTracksList"),
                    getActivity(), getActivity(), args.getInt("mode"), args.getString("queryData"));
            // Only detail lists get a background colour; the Tracks tab keeps the default.
            list.setBackgroundColor(args.getInt("backgroundColor"));
        }
        list.setAdapter(adapter);
        return list;
    }

    /**
     * Follows the activity's media controller, once it exists: called on start and by the
     * activity when its controller is set. A new controller replaces the one followed before.
     */
    public void connectController() {
        MediaControllerCompat current = getActivity().getSupportMediaController();
        // The view is required because adapter is created in onCreateView; a call with the same
        // controller returns early so the callback is not registered twice.
        if (current == null || current == controller || getView() == null) {
            return;
        }
        if (controller != null) {
            controller.unregisterCallback(callback);
        }
        controller = current;
        controller.registerCallback(callback);
        // Redraws now, since the callback reports only later changes.
        adapter.refresh();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStop dropped the controller, so it is taken again on every start.
        connectController();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller != null) {
            controller.unregisterCallback(callback);
            controller = null;
        }
    }
}
