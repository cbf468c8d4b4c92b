/*
 * Keeps the mini player in step with the media session. The view holds title, artist, cover and
 * play/pause; a controller callback redraws them when metadata or state changes; and the button
 * sends play or pause through the same controller. The activity must call connectController once
 * its controller exists, and again after every restart, because onStop drops the controller.
 */
package com.player.emp.ui.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.player.emp.R;
import com.player.emp.glide.GlideImageLoader;

/**
 * Mini playback controls: title, artist, cover and a play/pause button. They follow the
 * activity's media controller from connectController until the activity stops. Taps outside the
 * button are left to the activity, which expands the full player.
 */
public class PlaybackControlsFragment extends Fragment {

    private TextView title;
    private TextView artist;
    private ImageView albumArt;
    private ImageButton playPause;
    /**
     * Null before connectController and after onStop; the button does nothing while it is null.
     */
    private MediaControllerCompat controller;

    private final MediaControllerCompat.Callback callback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            showMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            showState(state);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_playback_controls, container, false);
        title = (TextView) root.findViewById(R.id.title);
        artist = (TextView) root.findViewById(R.id.artist);
        albumArt = (ImageView) root.findViewById(R.id.album_art);
        playPause = (ImageButton) root.findViewById(R.id.play_pause);
        playPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no controller, or no state yet, the tap is ignored.
                PlaybackStateCompat state = controller == null ? null : controller.getPlaybackState();
                if (state == null) {
                    return;
                }
                // Buffering counts as playing here, so a tap during buffering pauses, even though
                // the icon shows play until STATE_PLAYING arrives.
                if (state.getState() == PlaybackStateCompat.STATE_PLAYING
                        || state.getState() == PlaybackStateCompat.STATE_BUFFERING) {
                    controller.getTransportControls().pause();
                } else {
                    controller.getTransportControls().play();
                }
            }
        });
        return root;
    }

    /**
     * Called by the activity once its media controller is set: follows that controller and shows
     * its current metadata and state. A new controller replaces the one followed before.
     */
    public void connectController() {
        MediaControllerCompat current = getActivity().getSupportMediaController();
        // A repeat call with the same controller returns early, so the callback is never
        // registered twice.
        if (current == null || current == controller) {
            return;
        }
        if (controller != null) {
            controller.unregisterCallback(callback);
        }
        controller = current;
        controller.registerCallback(callback);
        // The callback reports only later changes, so the current metadata and state are drawn
        // now.
        showMetadata(controller.getMetadata());
        showState(controller.getPlaybackState());
    }

    private void showMetadata(MediaMetadataCompat metadata) {
        // Callbacks can arrive while there is no view; nothing is drawn then, because the view
        // fields may not be set.
        if (metadata == null || getView() == null) {
            return;
        }
        title.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        artist.setText(metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        Uri iconUri = metadata.getDescription().getIconUri();
        if (iconUri != null) {
            // The default cover shows while the image loads and when the load fails.
            GlideImageLoader.load(getContext(), iconUri)
                    .placeholder(R.drawable.default_cover)
                    .error(R.drawable.default_cover)
                    .into(albumArt);
        } else {
            albumArt.setImageResource(R.drawable.default_cover);
        }
    }

    private void showState(PlaybackStateCompat state) {
        if (state == null || getView() == null) {
            return;
        }
        // Only STATE_PLAYING shows the pause icon; every other state, including buffering and
        // error, shows play.
        playPause.setImageResource(state.getState() == PlaybackStateCompat.STATE_PLAYING
                ? R.drawable.uamp_ic_pause_white_48dp
                : R.drawable.uamp_ic_play_arrow_white_48dp);
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller != null) {
            // Unregistered so the stopped fragment gets no updates; clearing the field lets
            // connectController take a controller again.
            controller.unregisterCallback(callback);
            controller = null;
        }
    }
}
