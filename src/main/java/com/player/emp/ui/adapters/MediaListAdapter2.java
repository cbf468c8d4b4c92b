/*
 * Lists tracks from media metadata and ties each row to the media session of the hosting activity.
 * Binding a row sets its texts and cover, stores the metadata on the holder, and asks the
 * activity's media controller whether this track is the one playing to choose its icon. A tap
 * rebuilds a media id that encodes the list's mode and filter and asks the controller to play it,
 * while a long press opens a menu whose Details entry shows the track's fields in a dialog. The
 * mode and filter given to the constructor therefore decide how every played id is built.
 */
package com.player.emp.ui.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.player.emp.R;
import com.player.emp.util.FileUtils;
import com.player.emp.util.MediaIdUtils;

import java.io.File;
import java.util.ArrayList;

public class MediaListAdapter2 extends RecyclerView.Adapter {

    /**
     * Each list (the Tracks tab, a detail screen) keeps its own items, context and activity.
     */
    private ArrayList<MediaMetadataCompat> items = new ArrayList<MediaMetadataCompat>();
    private Context context = null;
    private FragmentActivity activity = null;
    /**
     * 1 builds ids by album, 2 by artist, and any other value by search, in which case filter is
     * not used.
     */
    private int mode = 0;
    /**
     * Album or artist value placed into each built media id in modes 1 and 2.
     */
    private String filter = "";


    /**
     * The list is kept by reference, so later changes to it need refresh or another notify call;
     * the activity must supply the media controller that reads and drives playback.
     */
    public MediaListAdapter2(ArrayList<MediaMetadataCompat> metadata, Context current_context,
                             FragmentActivity current_activity, int mode, String filter){

        context  = current_context;
        activity = current_activity;
        items    = metadata;
        this.mode = mode;
        this.filter = filter;
    }

    public void refresh() {
        // Rebinds every visible row, which also re-reads each row's play state from the
        // controller.
        notifyDataSetChanged();
    }

    public MediaItemViewHolder createMediaItemViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_list_item, parent, false);
        MediaItemViewHolder vh = new MediaItemViewHolder(view);
        // A new holder starts with the idle play arrow until it is bound.
        vh.applyPlayState(PlaybackStateCompat.STATE_STOPPED);

        return vh;
    }

    public class MediaItemViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        public TextView title;
        public TextView description;
        public ImageView playEq;
        public ImageView cover;
        /**
         * Last state drawn by applyPlayState.
         */
        public int playState;

        private ColorStateList idleTint;
        private ColorStateList playingTint;
        private MediaMetadataCompat metadata;

        /**
         * This field initializer reads the adapter's context, which its constructor sets.
         */
        AnimationDrawable equalizerAnim = (AnimationDrawable)ContextCompat.getDrawable(context, R.drawable.ic_equalizer_white_36dp);

        public MediaItemViewHolder(View v){
            super(v);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);

            this.title = (TextView) v.findViewById(R.id.title);
            this.description = (TextView) v.findViewById(R.id.description);
            this.playEq = (ImageView) v.findViewById(R.id.play_eq);
            this.cover = (ImageView) v.findViewById(R.id.cover);

            // A new holder has neither tint yet, so both are loaded here on each construction.
            if (this.idleTint == null || this.playingTint == null){
                loadTints(context);
            }
        }

        private void loadTints(Context context){
            idleTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.media_item_icon_not_playing));
            playingTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.media_item_icon_playing));
        }

        /**
         * Only the playing, paused and stopped states change the row; any other value, such as
         * STATE_NONE, leaves the icon and playState as they were. Playing tints and starts the
         * equalizer animation, while the other two swap in a still icon and stop it.
         */
        private void applyPlayState(Integer playState) {
            Drawable playIcon;
            switch (playState) {
                case PlaybackStateCompat.STATE_PLAYING:
                    // Tell the user what the current state is.
                    playEq.setVisibility(ImageView.VISIBLE);
                    DrawableCompat.setTintList(this.equalizerAnim, playingTint);
                    playEq.setImageDrawable(this.equalizerAnim);
                    this.playState = PlaybackStateCompat.STATE_PLAYING;
                    // Making it visible with restart set to true starts the animation from its
                    // first frame.
                    this.equalizerAnim.setVisible(true, true);
                    this.equalizerAnim.start();
                    break;

                case PlaybackStateCompat.STATE_PAUSED:
                    // Tell the user what the current state is.
                    playIcon = ContextCompat.getDrawable(context,
                            R.drawable.ic_equalizer1_white_36dp);
                    DrawableCompat.setTintList(playIcon, playingTint);
                    playEq.setImageDrawable(playIcon);
                    playEq.setVisibility(ImageView.VISIBLE);
                    this.playState = PlaybackStateCompat.STATE_PAUSED;
                    this.equalizerAnim.stop();
                    break;

                case PlaybackStateCompat.STATE_STOPPED:
                    // Tell the user what the current state is.
                    playIcon = ContextCompat.getDrawable(context,
                            R.drawable.ic_play_arrow_black_36dp);
                    DrawableCompat.setTintList(playIcon, idleTint);
                    playEq.setImageDrawable(playIcon);
                    playEq.setVisibility(ImageView.VISIBLE);
                    this.playState = PlaybackStateCompat.STATE_STOPPED;
                    this.equalizerAnim.stop();
                    break;
            }
        }

        /**
         * Wraps the row's metadata as a playable item whose media id combines the track's own id
         * with the list's category and filter; for example in mode 2 with filter X the id comes
         * from createMediaId(trackId, "__BY_ARTIST__", X). A new metadata object is built, so the
         * stored one keeps its own id.
         */
        private MediaBrowserCompat.MediaItem toMediaItem(MediaMetadataCompat metadata){
            // Generate new metadata
            String mediaId = "";
            if (mode == 1){ // ALBUM MODE
                mediaId = MediaIdUtils.createMediaId(
                        metadata.getDescription().getMediaId(), "_BY_ALBUM__", filter);
            }
            else if (mode == 2){ // ARTIST MODE
                mediaId = MediaIdUtils.createMediaId(
                        metadata.getDescription().getMediaId(), "__BY_ARTIST__", filter);
            }
            else{ // SEARCH_MODE
                mediaId = MediaIdUtils.createMediaId(
                        metadata.getDescription().getMediaId(), "__BY_SEARCH__", "__BY_SEARCH__");
            }

            MediaMetadataCompat newMetadata = new MediaMetadataCompat.Builder(metadata)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, mediaId)
                    .build();

            return new MediaBrowserCompat.MediaItem(newMetadata.getDescription(),
                    MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);
        }

        /**
         * Compares the controller's current media id with the music id that
         * MediaIdUtils.getMusicId takes from the item's built id. On a match it returns PLAYING
         * when the session plays, NONE when it has no state or is in error, and PAUSED for every
         * other state; no match, no controller or no current metadata returns STOPPED, and a
         * non-playable item returns NONE.
         */
        public int resolvePlayState(MediaBrowserCompat.MediaItem mediaItem){

            if (mediaItem.isPlayable()) {
                MediaControllerCompat controller = activity.getSupportMediaController();
                // Highlight the currently playing item.
                if ((controller != null) && (controller.getMetadata() != null)) {
                    String currentId = controller.getMetadata().getDescription().getMediaId();
                    String musicId = MediaIdUtils.getMusicId(mediaItem.getDescription().getMediaId());
                    if (currentId != null && currentId.equals(musicId)) {
                        PlaybackStateCompat pbState = controller.getPlaybackState();
                        return ((pbState == null) || (pbState.getState() == PlaybackStateCompat.STATE_ERROR))
                                ? PlaybackStateCompat.STATE_NONE
                                : ((pbState.getState() == PlaybackStateCompat.STATE_PLAYING)
                                ? PlaybackStateCompat.STATE_PLAYING
                                : PlaybackStateCompat.STATE_PAUSED);
                    }
                }
                return PlaybackStateCompat.STATE_STOPPED;
            } else {
                return PlaybackStateCompat.STATE_NONE;
            }
        }

        public void setMetadata(MediaMetadataCompat metadata){
            this.metadata = metadata;
        }

        @Override
        public void onClick(View view) {
            // The id is rebuilt at tap time from the stored metadata and the adapter's mode and
            // filter.
            MediaBrowserCompat.MediaItem mi = this.toMediaItem(this.metadata);

            if (mi.isPlayable()) {
                /* Play the selected song by hand */
                MediaControllerCompat controller = activity.getSupportMediaController();

                // With no controller connected the tap does nothing; otherwise the row shows an
                // animated progress icon until it is rebound.
                if (controller != null) {
                    playEq.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_progressbar_animated));
                    controller.getTransportControls().playFromMediaId(mi.getMediaId(), null);
                }
            }
        }

        @Override
        public boolean onLongClick(View view) {
            // The callback matches the picked entry's text against these labels, so renaming one
            // changes which branch runs.
            final CharSequence[] items = new CharSequence[]{ "Details", "Edit metadata",
                    "Search metadata", "Search cover"};
            // Captured so the callback uses the metadata bound when the menu opened, even if the
            // holder is rebound in the meantime.
            final MediaMetadataCompat md = metadata;

            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.title(this.title.getText());
            builder.items(items);
            builder.itemsCallback(new MaterialDialog.ListCallback() {
                @Override
                public void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text) {

                    if (items[0].equals(text)){  // DETAILS

                        // This value serves as the file path for both the size and path fields;
                        // File.length gives 0 when no file is found there.
                        String path = md.getString(MediaMetadataCompat.METADATA_KEY_DATE);
                        long duration = md.getLong(MediaMetadataCompat.METADATA_KEY_DURATION);
                        String size = FileUtils.formatSize(new File(path).length());

                        MaterialDialog mdialog = new MaterialDialog.Builder(context)
                                .title(text)
                                .customView(R.layout.dialog_song_details, true)
                                .positiveText(context.getString(R.string.dialog_confirm))
                                .build();

                        View view = mdialog.getCustomView();
                        TextView name = (TextView) view.findViewById(R.id.name);
                        TextView album = (TextView) view.findViewById(R.id.album);
                        TextView artist = (TextView) view.findViewById(R.id.artist);
                        TextView len = (TextView) view.findViewById(R.id.duration);
                        TextView sz = (TextView) view.findViewById(R.id.size);
                        TextView pth = (TextView) view.findViewById(R.id.path);

                        name.setText(md.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                        album.setText(md.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
                        artist.setText(md.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                        // Duration is in milliseconds and formatElapsedTime takes seconds, so
                        // 245000 ms becomes 245 s, shown as four minutes and five seconds followed
                        // by " min".
                        len.setText(DateUtils.formatElapsedTime(duration/1000) + " min");
                        sz.setText(size);
                        pth.setText(path);

                        mdialog.show();

                    }
                }
            });

            builder.build().show();

            // Rebinds all rows so their play icons are resolved again.
            refresh();
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    public void bindViewHolder(final MediaItemViewHolder holder, int position) {

        MediaMetadataCompat media = items.get(position);

        holder.title.setText(media.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        holder.description.setText(media.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        // The art URI string goes through Uri.parse and back to a string before Glide loads it
        // into the cover, cropped to fill it and shown without a fade.
        String coverUri = Uri.parse(media.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)).toString();
        try{
            Glide.with(context)
                    .load(coverUri)
                    .asBitmap().centerCrop().dontAnimate()
                    .into(holder.cover);
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Save reference for later
        MediaMetadataCompat mm = items.get(position);
        holder.setMetadata(mm);

        // Play state is resolved from the same built id a tap would play, so the highlighted row
        // matches what the list would start.
        int playState = holder.resolvePlayState(holder.toMediaItem(mm));
        holder.applyPlayState(playState);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


    @Override
    public long getItemId(int i) {
        // Ids equal positions, so they follow the row's place in the list, not the track.
        return i;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from onCreateViewHolder, so the cast holds.
        bindViewHolder((MediaItemViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createMediaItemViewHolder(parent, viewType);
    }
}
