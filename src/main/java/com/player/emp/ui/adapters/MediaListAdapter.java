/*
 * Lists tracks with their title, artist, album art and an icon for their playback state, and
 * starts playback on tap. For each bound row, the holder turns the item into a playable MediaItem
 * whose media id combines the track id with the adapter's mode and query. It then compares the
 * music id inside it with the media session controller's current item to choose stopped, paused or
 * playing. A tap sends the same composite id to the controller, a long press opens an options
 * dialog, and refresh rebinds every row so the icons follow playback changes.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.player.emp.R;
import com.player.emp.util.FileUtils;
import com.player.emp.util.MediaIdUtils;

import java.io.File;
import java.util.ArrayList;

public class MediaListAdapter extends RecyclerView.Adapter {

    /**
     * Each adapter keeps its own activity, context and items.
     */
    private FragmentActivity activity;
    /**
     * Source of drawables, colors, Glide loads and dialogs.
     */
    private Context appContext;


    /**
     * Replaced by the constructor's list, whose order is the row order.
     */
    private ArrayList<MediaMetadataCompat> mediaItems = new ArrayList<>();

    /**
     * Query and mode shape every composite media id: mode 1 is album, 2 is artist, and any other
     * value is search, which ignores the query.
     */
    private String query;
    private int mode;

    /**
     * One row, with the whole row as click and long-click target; bindItem must set metadata
     * before either can fire.
     */
    public class MediaViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,View.OnLongClickListener {

        public TextView title,description;
        public ImageView playIcon, cover;

        /**
         * Tints for the idle play arrow and for the current track's equalizer, loaded in the
         * constructor.
         */
        private ColorStateList idleTint, playingTint;
        /**
         * Each holder gets its animated equalizer here, shown while playing and started or stopped
         * by updatePlayIcon.
         */
        AnimationDrawable anim = (AnimationDrawable) ContextCompat.getDrawable(appContext, R.drawable.ic_equalizer_white_36dp);

        /**
         * Last state applied by updatePlayIcon: STOPPED, PAUSED or PLAYING.
         */
        public int playState;
        private MediaMetadataCompat metadata;

        public MediaViewHolder(View view) {
            super (view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            title = (TextView) view.findViewById(R.id.title);
            description = (TextView) view.findViewById(R.id.description);
            playIcon = (ImageView) view.findViewById(R.id.play_eq);
            cover = (ImageView) view.findViewById(R.id.cover);

            if (idleTint == null || playingTint == null)
                loadTints(appContext);

        }

        private void loadTints(Context context) {
            idleTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.media_item_icon_not_playing));
            playingTint = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.media_item_icon_playing));
        }

        /**
         * STOPPED is idle (play arrow), PAUSED is the current track not playing (still equalizer),
         * and PLAYING animates the equalizer. NONE changes nothing, not even the playState field.
         */
        private void updatePlayIcon(Integer playState) {
            Drawable tintedDrawable;
            // playState must not be null, since the switch unboxes it; any value outside the
            // listed cases is ignored just like NONE.
            switch (playState) {
                case PlaybackStateCompat.STATE_NONE:
                    break;
                case PlaybackStateCompat.STATE_STOPPED:
                    tintedDrawable = ContextCompat.getDrawable(appContext, R.drawable.ic_play_arrow_black_36dp);
                    DrawableCompat.setTintList(tintedDrawable, idleTint);
                    playIcon.setImageDrawable(tintedDrawable);
                    playIcon.setVisibility(View.VISIBLE);
                    this.playState = PlaybackStateCompat.STATE_STOPPED;
                    anim.stop();
                    break;
                case PlaybackStateCompat.STATE_PAUSED:
                    tintedDrawable = ContextCompat.getDrawable(appContext, R.drawable.ic_equalizer1_white_36dp);
                    DrawableCompat.setTintList(tintedDrawable, playingTint);
                    playIcon.setImageDrawable(tintedDrawable);
                    playIcon.setVisibility(View.VISIBLE);
                    this.playState = PlaybackStateCompat.STATE_PAUSED;
                    anim.stop();
                    break;
                case PlaybackStateCompat.STATE_PLAYING:
                    DrawableCompat.setTintList(anim, playingTint);
                    playIcon.setImageDrawable(anim);
                    playIcon.setVisibility(View.VISIBLE);
                    this.playState = PlaybackStateCompat.STATE_PLAYING;
                    // setVisible(true, true) restarts the animation from its first frame before
                    // start().
                    anim.setVisible(true,true);
                    anim.start();
                    break;
            }
        }

        private MediaBrowserCompat.MediaItem buildMediaItem(MediaMetadataCompat item) {

            /*
                L'id è composto dal MEDIA_ID, dalla modalità e dalla query
            */

            String compositeId;

            // For example, mode 2 with query "X" passes the track id, "__BY_ARTIST__" and "X" to
            // createMediaId.
            if (mode == 1)
                compositeId = MediaIdUtils.createMediaId(item.getDescription().getMediaId(), "_BY_ALBUM__",query);
            else if (mode == 2)
                compositeId = MediaIdUtils.createMediaId(item.getDescription().getMediaId(), "__BY_ARTIST__",query);
            else
                compositeId = MediaIdUtils.createMediaId(item.getDescription().getMediaId(), "__BY_SEARCH__","__BY_SEARCH__");

            // Keeps all of the item's metadata and replaces only its media id with the composite
            // one.
            MediaMetadataCompat itemMetadata = new MediaMetadataCompat.Builder(item)
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,compositeId)
                    .build();

            return new MediaBrowserCompat.MediaItem(itemMetadata.getDescription(), MediaBrowserCompat.MediaItem.FLAG_PLAYABLE);

        }

        /**
         * Compares the controller's current media id with the music id taken from the composite
         * id. Items from buildMediaItem are always playable, so NONE comes only from a null or
         * error state.
         */
        public int getPlayState(MediaBrowserCompat.MediaItem mediaItem) {
            int playState;

            if (!mediaItem.isPlayable()) {
                playState = PlaybackStateCompat.STATE_NONE;
            } else {
                MediaControllerCompat controller = activity.getSupportMediaController();
                // With no controller or no current metadata nothing counts as playing, so the row
                // shows stopped.
                if (controller != null && controller.getMetadata() != null) {
                    String currentPlaying = controller.getMetadata().getDescription().getMediaId();
                    String musicId = MediaIdUtils.getMusicId(mediaItem.getDescription().getMediaId());
                    if (currentPlaying != null && currentPlaying.equals(musicId)) {
                        PlaybackStateCompat pbState = controller.getPlaybackState();
                        // For the current track, a missing or error state gives NONE, PLAYING
                        // animates, and any other state, such as buffering, shows as paused.
                        if (pbState == null || pbState.getState() == PlaybackStateCompat.STATE_ERROR) {
                            playState = PlaybackStateCompat.STATE_NONE;
                        } else if (pbState.getState() == PlaybackStateCompat.STATE_PLAYING) {
                            playState = PlaybackStateCompat.STATE_PLAYING;
                        } else {
                            playState = PlaybackStateCompat.STATE_PAUSED;
                        }
                    } else {
                        playState = PlaybackStateCompat.STATE_STOPPED;
                    }

                } else {
                    playState = PlaybackStateCompat.STATE_STOPPED;
                }

            }

            return playState;

        }

        public void setMetadata(MediaMetadataCompat metadata) {
            this.metadata = metadata;
        }

        @Override
        public void onClick(View v) {
            // The composite id is rebuilt from the bound metadata on each tap.
            MediaBrowserCompat.MediaItem item = buildMediaItem(metadata);
            if (item.isPlayable()) {

                MediaControllerCompat controller = activity.getSupportMediaController();

                if (controller != null) {
                    // A progress drawable shows until the next bind sets the icon from the
                    // controller's state.
                    playIcon.setImageDrawable(ContextCompat.getDrawable(appContext,R.drawable.ic_progressbar_animated));
                    controller.getTransportControls().playFromMediaId(item.getMediaId(), null);
                }
            }
        }

        @Override
        public boolean onLongClick(View v) {

            // Only the first choice is handled here; the others lead to no action.
            final CharSequence[] itemChoices = {"Details","Edit metadata","Search metadata","Search cover"};

            com.afollestad.materialdialogs.MaterialDialog.Builder itemsDialogBuilder = new com.afollestad.materialdialogs.MaterialDialog.Builder(appContext);
            itemsDialogBuilder.title(title.getText());
            itemsDialogBuilder.items(itemChoices);
            itemsDialogBuilder.itemsCallback(new com.afollestad.materialdialogs.MaterialDialog.ListCallback() {
                @Override
                public void onSelection(com.afollestad.materialdialogs.MaterialDialog dialog, View itemView, int which, CharSequence text) {
                    if(itemChoices[0].equals(text)) {
                        //Title - Duration - Path - Size - Album - Artist
                        MediaMetadataCompat mediaMeta = metadata;
                        // The file path is read from METADATA_KEY_DATE; File.length gives its size
                        // in bytes, or 0 when no file exists there.
                        String mediaPath = mediaMeta.getString(MediaMetadataCompat.METADATA_KEY_DATE);
                        long mediaSizeBytes = new File(mediaPath).length();
                        String mediaSize = FileUtils.formatSize(mediaSizeBytes);

                        com.afollestad.materialdialogs.MaterialDialog songDetails = new com.afollestad.materialdialogs.MaterialDialog.Builder(appContext)
                                .title(text)
                                .customView(R.layout.dialog_song_details,true)
                                .positiveText("ok")
                                .build();

                        // Duration in milliseconds is cut to seconds for formatElapsedTime: 215000
                        // ms gives 215 s, shown as "3:35 min".
                        View songView = songDetails.getCustomView();
                        ((TextView)songView.findViewById(R.id.name)).setText(mediaMeta.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
                        ((TextView)songView.findViewById(R.id.album)).setText(mediaMeta.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
                        ((TextView)songView.findViewById(R.id.artist)).setText(mediaMeta.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
                        ((TextView)songView.findViewById(R.id.duration)).setText(DateUtils.formatElapsedTime(mediaMeta.getLong(MediaMetadataCompat.METADATA_KEY_DURATION)/1000) + " min");
                        ((TextView)songView.findViewById(R.id.path)).setText(mediaPath);
                        ((TextView)songView.findViewById(R.id.size)).setText(mediaSize);

                        songDetails.show();

                    }
                }
            });
            itemsDialogBuilder.build().show();

            // Runs as soon as the dialog is shown, not after a choice, and rebinds every row.
            refresh();
            return true;
        }
    }

    /**
     * fa supplies the media controller; mode and queryData shape the composite ids.
     */
    public MediaListAdapter(ArrayList<MediaMetadataCompat> items, Context context, FragmentActivity fa, int mode, String queryData) {
        appContext = context;
        activity = fa;
        mediaItems = items;
        this.mode = mode;
        query = queryData;
        Log.d("DetailListAdapter","mode: "+mode);
        Log.d("DetailListAdapter","queryData: "+queryData);
    }

    /**
     * Rebinding all rows recomputes each play icon from the controller.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    public void bindItem(MediaViewHolder holder, int position) {

        MediaMetadataCompat item = mediaItems.get(position);
        holder.title.setText(item.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
        holder.description.setText(item.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));

        // The album-art string is parsed and turned back into a string before Glide loads it;
        // errors thrown by the load are only printed.
        String albumArtUri = Uri.parse(item.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI)).toString();
        try {
        Glide.with(appContext).load(albumArtUri).asBitmap().centerCrop().dontAnimate().into(holder.cover);
        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaMetadataCompat mediaItem = mediaItems.get(position);

        holder.setMetadata(mediaItem);
        // The icon state comes from the same composite id that a tap would send.
        holder.updatePlayIcon(holder.getPlayState(holder.buildMediaItem(mediaItem)));
    }

    @Override
    public int getItemCount() {
        return mediaItems.size();
    }


    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((MediaViewHolder)holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent,viewType);
    }

    public MediaViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.media_list_item, parent, false);
        MediaViewHolder holder = new MediaViewHolder(view);
        // New holders start idle, and bindItem sets the real state right after.
        holder.updatePlayIcon(PlaybackStateCompat.STATE_STOPPED);
        return holder;
    }

}
