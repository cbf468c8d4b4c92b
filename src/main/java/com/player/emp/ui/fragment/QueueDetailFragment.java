/*
 * Shows the current track's title, subtitle, cover and playback controls above a list of the play
 * queue, filling the view fields it inherits from PlaybackFragment. The queue reaches the list in
 * two ways: a broadcast that is received only while the fragment is resumed, and the
 * onQueueChanged and onQueueIndexChanged callbacks. Each path replaces or updates the shared
 * MediaQueueAdapter. onCreateView binds the views, runs the cover transition and fade-in, restores
 * state from the arguments and then broadcasts a request for the queue. The queue button swaps
 * this fragment for a FullscreenPlayerFragment, passing along the current description, playback
 * state and duration.
 */
package com.player.emp.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.request.target.SimpleTarget;
import com.kogitune.activity_transition.fragment.FragmentTransition;
import com.kogitune.activity_transition.fragment.FragmentTransitionLauncher;
import com.player.emp.R;
import com.player.emp.glide.GlideImageLoader;
import com.player.emp.ui.PlayerBaseActivity;
import com.player.emp.ui.adapters.MediaQueueAdapter;
import com.player.emp.ui.layout.EmpLinearLayoutManager;
import com.player.emp.util.Preferences;

import java.util.ArrayList;

public class QueueDetailFragment extends com.player.emp.model.PlaybackFragment {

    private RecyclerView queueList;
    private ImageView coverImage;

    private MediaQueueAdapter queueAdapter;

    private View rootView;

    /**
     * Overwrites both the inherited queue and queueIndex with the broadcast extras, with
     * queueIndex set to -1 when the extra is absent, and installs a fresh adapter that carries the
     * index. queueList is already bound because onResume registers this receiver after
     * onCreateView has run.
     */
    private BroadcastReceiver sentQueueReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            queue = intent.getParcelableArrayListExtra("queue");
            queueIndex = intent.getIntExtra("queueIndex", -1);
            Log.d("QueueIndex", "" + queueIndex);
            queueAdapter = new MediaQueueAdapter(getActivity(), queue, queueIndex);
            queueList.setAdapter(queueAdapter);
        }
    };

    @Override
    protected void onQueueIndexChanged(int queueIndex) {
        Log.d("Indice cambiato", "indice cambiato");
        if (queueAdapter != null) {
            queueAdapter.setCurrentIndex(queueIndex);
        } else {
            queueAdapter = new MediaQueueAdapter(getContext(), queue);
            queueAdapter.setCurrentIndex(queueIndex);
        }
    }

    @Override
    public void updatePlaybackState(PlaybackStateCompat stateCompat) {
        super.updatePlaybackState(stateCompat);
        if (queueAdapter != null) {
            queueAdapter.setPlayState(stateCompat.getState());
        }
    }

    @Override
    protected void onQueueChanged(ArrayList<MediaSessionCompat.QueueItem> queue) {
        Log.d("Coda cambiata", "coda cambiata");
        queueAdapter = new MediaQueueAdapter(getContext(), queue);
        queueList.setAdapter(queueAdapter);
    }

    public QueueDetailFragment() {

    }

    @Override
    public void onDescriptionChanged(MediaDescriptionCompat description) {
        int imageWidth = 500;

        SimpleTarget targetCover = new SimpleTarget<Bitmap>(imageWidth, imageWidth) {
            @Override
            public void onResourceReady(Bitmap resource, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> glideAnimation) {
                coverImage.setImageBitmap(resource);
            }
        };

        if (description != null) {
            Log.d("metaDesc", "" + description);
            titleText.setText(description.getTitle());
            subtitleText.setText(description.getSubtitle());

            Uri albumArtUri = description.getIconUri();

            if (albumArtUri != null) {

                // When the icon URI is exactly the resource URI of the small default cover, the
                // large default cover is loaded in its place.
                String defaultAlbumArtUri = Uri.parse(
                        "android.resource://com.player.emp/" + R.drawable.default_cover)
                        .toString();

                if (albumArtUri.toString().equals(defaultAlbumArtUri))
                    albumArtUri =
                            Uri.parse(
                                    "android.resource://com.player.emp/" + R.drawable.default_cover_large);

                GlideImageLoader.loadBitmap(getContext(), albumArtUri)
                        .centerCrop().dontAnimate().into(targetCover);

            }

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Announces that the queue detail is showing, before the layout is even inflated.
        getContext()
                .sendBroadcast(new Intent(PlayerBaseActivity.queueDetailAction));
        rootView = inflater.inflate(R.layout.fragment_queue_detail, container, false);

        // These inherited fields are assigned before the setup and restore calls further down.
        seekBar = ((SeekBar) rootView.findViewById(R.id.seekBar1));
        elapsedTime = (TextView) rootView.findViewById(R.id.startText);
        durationText = (TextView) rootView.findViewById(R.id.endText);
        coverImage = (ImageView) rootView.findViewById(R.id.cover);
        earpieceButton = (ImageView) rootView.findViewById(R.id.earpieceButton);
        titleText = (TextView) rootView.findViewById(R.id.line1);
        subtitleText = (TextView) rootView.findViewById(R.id.line2);
        loadingBar = ((ProgressBar) rootView.findViewById(R.id.progressBar1));
        controls = rootView.findViewById(R.id.controllers);
        playPauseButton = ((ImageView) rootView.findViewById(R.id.play_pause));
        nextButton = ((ImageView) rootView.findViewById(R.id.next));
        previousButton = ((ImageView) rootView.findViewById(R.id.prev));


        pauseIcon = ContextCompat.getDrawable(getContext(),
                R.drawable.uamp_ic_pause_white_48dp);
        playIcon = ContextCompat.getDrawable(getContext(),
                R.drawable.uamp_ic_play_arrow_white_48dp);

        queueList = (RecyclerView) rootView.findViewById(R.id.queue_list);

        queueList.setLayoutManager(new EmpLinearLayoutManager(getContext()));

        // The accent tint marks earpiece mode as on; otherwise the button keeps its layout
        // appearance.
        if (Preferences.getInstance().isEarpieceMode())
            earpieceButton.setColorFilter(ContextCompat.getColor(getContext(), R.color.bt_accent), PorterDuff.Mode.SRC_IN);


        // Runs the incoming cover transition for 500 ms using savedInstanceState, and starts
        // listening for the exit transition.
        FragmentTransition.with(this)
                .to(coverImage)
                .duration(500)
                .start(savedInstanceState)
                .startExitListening();
        startEntranceAnimation();

        ImageView queueButton = (ImageView) rootView.findViewById(R.id.queue);
        queueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                final FullscreenPlayerFragment fragment = new FullscreenPlayerFragment();

                // The cover moves only once it has loaded.
                BitmapDrawable coverDrawable = (BitmapDrawable) coverImage.getDrawable();
                // Only a cover that has already loaded can be handed to the transition launcher;
                // without one, the fullscreen fragment opens with no shared image. The cast
                // assumes the cover drawable is a BitmapDrawable.
                if (coverDrawable != null)
                    FragmentTransitionLauncher.with(rootView.getContext())
                            .image(coverDrawable.getBitmap())
                            .from(coverImage)
                            .prepare(fragment);

                Bundle args;
                // If prepare() already attached arguments, the description is merged into that
                // bundle so the transition data survives. Otherwise a new bundle is created.
                if (fragment.getArguments() == null) {
                    args = createArguments(currentDescription);
                } else {
                    args = withMediaDescription(fragment.getArguments(), currentDescription);
                }

                // Hands over the last playback state and duration so the next fragment starts with
                // the current values.
                args.putParcelable("mLastPlaybackState", playbackState);
                args.putLong("mLastDuration", duration);

                fragment.setArguments(args);

                getFragmentManager()
                        .beginTransaction()
                        .replace(R.id.fragment_player_activity, fragment)
                        .commit();

                // The fragment manager destroys this fragment; its updates stop now.
                QueueDetailFragment.this.stopPositionUpdates();
            }
        });

        setupSeekBar();
        setupEarpieceToggle();
        setupControls();

        Bundle args = getArguments();
        // Without arguments there is nothing to restore, and the view waits for the callbacks and
        // the queue broadcast.
        if (args != null) {
            restoreState(args);
        } else {
            Log.d("Queue Bundle", "NULL!");
        }

        // Requested last, once every view exists. The reply is handled by sentQueueReceiver, which
        // is registered in onResume.
        getContext().sendBroadcast(new Intent("com.android.emp.REQUEST_QUEUE_BROADCAST"));

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume. The catch covers a pause that had no matching
        // registration.
        try {
            getActivity().unregisterReceiver(sentQueueReceiver);
        } catch (IllegalArgumentException ex) {
            //it means it wasn't registered
        }
    }

    private void startEntranceAnimation() {
        // Both views start fully transparent and fade to opaque over 600 ms after a 700 ms delay,
        // slowing as they finish.
        DecelerateInterpolator sDecelerator = new DecelerateInterpolator();

        rootView.findViewById(R.id.blankview).setAlpha(0f);
        rootView.findViewById(R.id.blankview).animate().alpha(1f)
                .setDuration(600).setInterpolator(sDecelerator).setStartDelay(700).start();

        rootView.findViewById(R.id.gridLayout).setAlpha(0f);
        rootView.findViewById(R.id.gridLayout).animate().alpha(1f)
                .setDuration(600).setInterpolator(sDecelerator).setStartDelay(700).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered again on every resume and removed in onPause, so queue broadcasts are handled
        // only while the fragment is in the foreground.
        getActivity().registerReceiver(sentQueueReceiver, new IntentFilter("com.android.emp.SENDING_QUEUE_BROADCAST"));

    }
}
