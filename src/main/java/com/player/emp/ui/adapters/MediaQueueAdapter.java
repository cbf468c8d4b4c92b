/*
 * Shows the playback queue and marks the item at the current index with the accent colour and the
 * shared play state. The owner updates that mark through setCurrentIndex when the playing item
 * moves and through setPlayState when playing or paused changes; every other row shows a grey play
 * arrow. Tapping a row asks the activity's media controller to play that row's media id.
 */
package com.player.emp.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.player.emp.R;

import java.util.List;

public class MediaQueueAdapter extends RecyclerView.Adapter {

    private List<MediaSessionCompat.QueueItem> queue;
    private Context context = null;

    // Position of the queue item that is currently playing
    private int currentIndex = -1;

    // Play state shown on the current item
    private int playState = PlaybackStateCompat.STATE_PLAYING;
    /**
     * The activity whose media controller plays a clicked row. The context-only constructor takes
     * it from its context, which must be that activity.
     */
    private FragmentActivity activity;

    /**
     * Uses the given context both for resources and as the activity, so it must be a
     * FragmentActivity or the cast fails; no row is highlighted until setCurrentIndex is called,
     * since -1 matches no position.
     */
    public MediaQueueAdapter(Context context, List<MediaSessionCompat.QueueItem> queue){
        this.queue = queue;
        this.context = context;
        this.activity = (FragmentActivity) context;
    }

    /**
     * Resources are read from the application context, and index marks the current row from the
     * start.
     */
    public MediaQueueAdapter(FragmentActivity activity, List<MediaSessionCompat.QueueItem> queue, int index){
        this.queue = queue;
        this.activity = activity;
        this.context = activity.getApplicationContext();

        currentIndex = index;
    }

    public QueueViewHolder createQueueViewHolder(ViewGroup parent, int viewType){
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_queue_item, parent, false);
        // Holders take the adapter's context for their drawables and colours.
        QueueViewHolder vh = new QueueViewHolder(v, this.context);

        return vh;
    }

    @Override
    public int getItemCount() {
        return queue.size();
    }

    public void setPlayState(int playState){
        this.playState = playState;
        // Only the current row is redrawn, since no other row shows this state.
        notifyItemChanged(currentIndex);
    }

    public void bindViewHolder(final QueueViewHolder holder, int position){

        MediaSessionCompat.QueueItem item = queue.get(position);

        holder.description = item.getDescription();

        // Each row reads "title - subtitle" from the item's description; both must be set, as
        // toString is called on each.
        holder.title.setText(item.getDescription().getTitle().toString() + " - " + item.getDescription().getSubtitle().toString());
        // Numbers are zero-based positions: the first row shows 0.
        holder.trackNumber.setText(position + "");

        // Both branches reset the text colours, so a recycled holder loses the previous row's
        // highlight.
        if (position == currentIndex){
            holder.title.setTextColor(ContextCompat.getColor(this.context, R.color.bt_accent));
            holder.trackNumber.setTextColor(ContextCompat.getColor(this.context, R.color.bt_accent));
            holder.applyPlayState(playState);
        }
        else{
            holder.title.setTextColor(ContextCompat.getColor(this.context, R.color.white));
            holder.trackNumber.setTextColor(ContextCompat.getColor(this.context, R.color.secondary_text_light));
            holder.applyPlayState(PlaybackStateCompat.STATE_NONE);
        }
    }

    public void setCurrentIndex(int index){
        this.currentIndex = index;
        // All rows are rebound because the old current row must lose its highlight while the new
        // one gains it.
        notifyDataSetChanged();
    }

    /**
     * It gets its context passed in and uses its adapter's activity for clicks.
     */
    public class QueueViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        public MediaDescriptionCompat description;
        public ImageView playEq;
        public TextView title;
        public TextView trackNumber;
        public RelativeLayout root;
        public Context context;
        /**
         * Last state drawn by applyPlayState.
         */
        public int state;

        /**
         * Loaded once per holder and reused whenever the row shows the playing state.
         */
        AnimationDrawable equalizerAnim;

        public QueueViewHolder(View v, Context c){
            super(v);

            playEq = (ImageView) v.findViewById(R.id.play_eq);
            title = (TextView) v.findViewById(R.id.title);
            trackNumber = (TextView) v.findViewById(R.id.track_number);
            root = (RelativeLayout) v.findViewById(R.id.rootlayout);

            this.context = c;
            this.equalizerAnim = (AnimationDrawable) ContextCompat.getDrawable(c, R.drawable.ic_equalizer_white_36dp);
            v.setOnClickListener(this);
        }

        /**
         * Handles paused, playing and none; other values such as STOPPED leave the icon and state
         * unchanged. Paused shows a still icon in the playing tint, playing starts the animation
         * in that tint, and none shows a play arrow in the secondary text colour.
         */
        private void applyPlayState(Integer playState) {
            Drawable playIcon;
            switch (playState) {
                case PlaybackStateCompat.STATE_PAUSED:
                    // Tell the user what the current state is.
                    playIcon = ContextCompat.getDrawable(this.context,
                            R.drawable.ic_equalizer1_white_36dp);
                    DrawableCompat.setTintList(playIcon,
                            ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.media_item_icon_playing)));
                    playEq.setImageDrawable(playIcon);
                    playEq.setVisibility(ImageView.VISIBLE);
                    state = PlaybackStateCompat.STATE_PAUSED;
                    this.equalizerAnim.stop();
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    // Tell the user what the current state is.
                    DrawableCompat.setTintList(this.equalizerAnim,
                            ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.media_item_icon_playing)));
                    playEq.setImageDrawable(this.equalizerAnim);
                    playEq.setVisibility(ImageView.VISIBLE);
                    state = PlaybackStateCompat.STATE_PLAYING;
                    // Restarting makes the animation begin from its first frame each time a row
                    // becomes the playing one.
                    this.equalizerAnim.setVisible(true, true);
                    this.equalizerAnim.start();
                    break;
                case PlaybackStateCompat.STATE_NONE:
                    // Tell the user what the current state is.
                    playIcon = ContextCompat.getDrawable(this.context,
                            R.drawable.ic_play_arrow_black_36dp);
                    DrawableCompat.setTintList(playIcon,
                            ColorStateList.valueOf(ContextCompat.getColor(this.context, R.color.secondary_text_light)));
                    playEq.setImageDrawable(playIcon);
                    playEq.setVisibility(ImageView.VISIBLE);
                    state = PlaybackStateCompat.STATE_NONE;
                    this.equalizerAnim.stop();
                    break;

            }

        }

        @Override
        public void onClick(View view) {
            // Plays the item by the media id of its bound description. The adapter's activity must
            // have its media controller set.
            activity.getSupportMediaController().getTransportControls().
                    playFromMediaId(description.getMediaId(), null);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast holds.
        bindViewHolder((MediaQueueAdapter.QueueViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createQueueViewHolder(parent, viewType);
    }
}
