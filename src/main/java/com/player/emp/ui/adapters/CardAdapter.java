/*
 * Shows one card per artist item, with the artist as title and an album and track count line, and
 * fills each card's cover and panel color from an artist image looked up online. imageUrls, keyed
 * by media id, is the state shared by binding, the two background tasks and click handling. A
 * missing key makes bindCard start an ArtistImageTask and a ColorTask, and the task's onPreExecute
 * stores the default cover URI at once. When the lookup ends, the found URL replaces that entry
 * and the adapter is notified, so the rebind loads the image through Glide and tints the panel
 * from its palette. A click reads the same map to pass the image URL on to DetailActivity.
 */
package com.player.emp.ui.adapters;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.util.Pair;
import android.support.v7.graphics.Palette;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.github.florent37.glidepalette.BitmapPalette;
import com.github.florent37.glidepalette.GlidePalette;
import com.player.emp.R;
import com.player.emp.glide.GlideImageLoader;
import com.player.emp.ui.DetailActivity;
import com.player.emp.util.ArtistImageFetcher;
import com.player.emp.util.ColorUtils;
import com.player.emp.util.Preferences;
import com.player.emp.util.UnknownValueUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class CardAdapter extends RecyclerView.Adapter {

    /**
     * Items in row order; each is read for its media id, artist, album string and track count by
     * bindCard and buildMediaMetadata.
     */
    private ArrayList<MediaMetadataCompat> items;
    /**
     * Maps a media id to a cover URL: either a found artist image URL or the android.resource URI
     * of default_singer. That default is stored while a lookup is pending and when none was found.
     * It is touched only on the main thread, since bindCard, onClick and the tasks' onPreExecute
     * and onPostExecute all run there.
     */
    private HashMap<String, String> imageUrls;
    /**
     * Also used to start DetailActivity with a scene transition, so on Lollipop and later it must
     * be an Activity.
     */
    private Context context;

    public CardAdapter(ArrayList<MediaMetadataCompat> items, Context context) {
        this.context = context;
        this.items = items;
        imageUrls = new HashMap<>();
    }

    /**
     * Holds one card's views and the metadata bound to it; the whole card is its click target.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title, description;
        public LinearLayout panel;

        public ImageView cover;
        /**
         * Reset to false on every bind and set true only once a palette has colored the panel;
         * passed to DetailActivity as "_CARICATO_".
         */
        public boolean loaded;
        public Palette palette = null;

        public MediaMetadataCompat metadata = null;

        public CardViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            title = (TextView) view.findViewById(R.id.card_title);
            description = (TextView) view.findViewById(R.id.card_description);
            panel = (LinearLayout) view.findViewById(R.id.card_panel);
            cover = (ImageView) view.findViewById(R.id.card_image);
            // The default image and grey panel stay until an image loads or a palette recolors the
            // panel; ColorTask derives the first text color from this grey.
            cover.setImageResource(R.drawable.default_singer);
            panel.setBackgroundColor(Color.parseColor("#595759"));
        }

        /**
         * Copies only media id, album, artist and track count from the bound metadata, and adds
         * the cached image URL under the album-art key, or null when nothing is cached for the id.
         * bindCard must have set metadata first.
         */
        public MediaMetadataCompat buildMediaMetadata() {

            return new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    .putLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS, metadata.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, imageUrls.get(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)))
                    .build()
                    ;
        }

        public void setMetadata(MediaMetadataCompat metadata) {
            this.metadata = metadata;
        }

        @Override
        public void onClick(View v) {
            Intent detailIntent = new Intent(context, DetailActivity.class);
            Bundle extraData = new Bundle();
            extraData.putParcelable("_ARTISTID_", buildMediaMetadata());
            detailIntent.putExtra("_EXTRA_", extraData);
            detailIntent.putExtra("_CARICATO_", loaded);
            // From Lollipop on, the cover view animates into the new activity under its transition
            // name, and the cast requires context to be an Activity; earlier versions start it
            // plainly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Pair<View, String> coverPair = Pair.create((View)cover, cover.getTransitionName());
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity)context, coverPair);
                context.startActivity(detailIntent, options.toBundle());
            } else
                context.startActivity(detailIntent);

        }
    }

    /**
     * Looks up an image URL for one artist off the main thread, then applies it on the main thread
     * to the holder it was created for, keeping imageUrls current for that media id.
     */
    private class ArtistImageTask extends AsyncTask<Void, Void, String> {

        /**
         * Because each position has its own view type, this holder is still the card for the same
         * position when the task finishes.
         */
        private CardViewHolder holder;
        private String imagePath = null, mediaId, artist, album;
        private MediaMetadataCompat metadata;

        public ArtistImageTask(MediaMetadataCompat metadata,CardViewHolder holder) {
            this.metadata = metadata;
            this.mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            this.album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
            this.artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            this.holder = holder;
        }

        @Override
        protected void onPreExecute() {

            // Marks the fetch as started under the media id, which bindCard checks.
            cacheDefaultCover(holder, mediaId);

            // A dialog appears only when consumeFirstCheck returns true and the active network is
            // mobile. Its positive and negative buttons record whether images may be downloaded,
            // and the neutral callback allows mobile streaming.
            if (Preferences.getInstance().consumeFirstCheck()) {
                ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = manager.getActiveNetworkInfo();
                if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                    new com.afollestad.materialdialogs.MaterialDialog.Builder(context)
                            .title(context.getString(R.string.dialog_download_image_title))
                            .content(context.getString(R.string.dialog_download_image_content))
                            .positiveText(context.getString(R.string.dialog_positive))
                            .negativeText(context.getString(R.string.dialog_negative))
                            .onPositive(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                    Preferences.getInstance().setCanDownloadImage(true);
                                }
                            })
                            .onNegative(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                    Preferences.getInstance().setCanDownloadImage(false);
                                }
                            })
                            .onNeutral(new com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(com.afollestad.materialdialogs.MaterialDialog dialog, com.afollestad.materialdialogs.DialogAction which) {
                                    Preferences.getInstance().setMobileStreamAllowed(true);
                                }
                            })
                            // The lookups wait for an answer: no dismissing without one.
                            .cancelable(false)
                            .show();
                } else {
                    // Off mobile data nothing is asked yet: the first task on mobile data asks.
                    Preferences.getInstance().firstCheck = true;
                }
            }

            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... voids) {

            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            final NetworkInfo info = manager.getActiveNetworkInfo();
            // On mobile data the lookup polls every 500 ms until Preferences reports streaming as
            // allowed; on other networks or with none it goes straight on. Tasks started with
            // execute() share one serial background thread, so while this loop runs, later
            // ArtistImageTasks and ColorTasks stay queued.
            if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
                while (!Preferences.getInstance().isStreamAllowed(context)) {
                    try {
                        Log.e("THREAD_ARTIST", "Sono nel loop");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }

            // Unknown artist values skip the lookup, leaving imagePath null so onPostExecute falls
            // back to the default cover.
            if (!UnknownValueUtils.isUnknownValue(artist))
                imagePath = ArtistImageFetcher.getArtistImageUrl(context, artist);

            return imagePath;

        }

        @Override
        protected void onPostExecute(String s) {
            // Null or blank results count as no image: "  " trims to length 0 and takes the
            // default branch.
            if (imagePath != null && imagePath.trim().length() > 0) {

                // Replaces the default URI that onPreExecute stored, so the rebind triggered below
                // loads this URL in bindCard.
                imageUrls.put(mediaId, imagePath);

                try {
                    GlideImageLoader.load(context, imagePath)
                            .placeholder(R.drawable.default_singer)
                            .listener(GlidePalette.with(imagePath).use(BitmapPalette.Profile.VIBRANT).intoCallBack(new BitmapPalette.CallBack() {
                                @Override
                                public void onPaletteLoaded(Palette palette) {
                                    // Color fallback chain: the vibrant color, else the muted
                                    // color, else the platform's secondary_text_dark. The text
                                    // then gets ColorUtils' contrast color for that background.
                                    Integer mutedPalette =  ContextCompat.getColor(context,android.R.color.secondary_text_dark);
                                    int vibrantColor = palette.getVibrantColor( palette.getMutedColor(mutedPalette));
                                    holder.panel.setBackgroundColor(vibrantColor);
                                    int contrastColor = ColorUtils.getContrastColor(vibrantColor);
                                    holder.title.setTextColor(contrastColor);
                                    holder.description.setTextColor(contrastColor);
                                    holder.loaded = true;
                                    // Rebinds every card; this card's bind resets loaded, and its
                                    // own palette callback there sets it again.
                                    notifyDataSetChanged();
                                }
                            }).crossfade(true))
                            .into(holder.cover);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Keeps the default URI for the id so later binds start no new lookup.
                cacheDefaultCover(holder, mediaId);
                notifyDataSetChanged();
            }

            cancel(true);
        }
    }

    /**
     * Sets the card's text color to contrast with its current panel background. Background work is
     * empty, since prepare returns null, so the effect is to run applyTextColors once the serial
     * task queue reaches this task.
     */
    private class ColorTask extends AsyncTask<Void,Void,String> {

        private int position;
        private CardViewHolder holder;

        public ColorTask(CardViewHolder holder,int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return prepare();
        }

        @Override
        protected void onPostExecute(String s) {
            applyTextColors(s);
        }

        protected void applyTextColors(String s) {
            Drawable backGr = holder.panel.getBackground();
            // Backgrounds set with setBackgroundColor are ColorDrawables; any other background is
            // treated as black.
            int color = (backGr instanceof ColorDrawable) ? ((ColorDrawable) backGr).getColor() : Color.BLACK;
            int contrastColor = ColorUtils.getContrastColor(color);
            holder.title.setTextColor(contrastColor);
            holder.description.setTextColor(contrastColor);
            notifyDataSetChanged();
            cancel(true);
        }

        protected String prepare(Void...voids) {
            return null;
        }
    }

    /**
     * A null id stores nothing, so bindCard starts the lookup tasks again each time such an item
     * is bound.
     */
    private void cacheDefaultCover(CardViewHolder holder, String mediaId) {
        String urlRes = Uri.parse("android.resource://com.player.emp/" + R.drawable.default_singer).toString();
        if (mediaId != null)
            imageUrls.put(mediaId, urlRes);

    }

    public CardViewHolder createCardHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_cards, parent, false);
        return new CardViewHolder(view);
    }

    /**
     * Runs for every recycled card: after the base handling it asks Glide to trim its memory
     * caches at the moderate level.
     */
    public void releaseCard(CardViewHolder holder) {

        super.onViewRecycled(holder);
        Glide.get(context).trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
    }

    /**
     * Sets the card's text at once, then chooses by the imageUrls entry: none starts the lookup
     * tasks, an entry that passes the check against defaultRes is loaded through Glide with
     * palette coloring, and otherwise the default entry is stored again.
     */
    public void bindCard(final CardViewHolder holder, int position) {

        MediaMetadataCompat item = items.get(position);

        // A rebound card reports not loaded until its palette callback runs again.
        holder.loaded = false;

        holder.title.setText(item.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        // With album string "3" and 25 tracks, this reads "3 ", the albums title, " • 25 ", then
        // the tracks title.
        holder.description.setText(String.format("%s %s • %d %s",
                item.getString(MediaMetadataCompat.METADATA_KEY_ALBUM),
                context.getString(R.string.tab_albums_title),
                item.getLong(MediaMetadataCompat.METADATA_KEY_NUM_TRACKS),
                context.getString(R.string.tab_tracks_title)));

        String mediaId = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);

        holder.setMetadata(item);

        String defaultRes = Uri.parse("android.resource://com.player.emp/" + R.drawable.default_singer).toString();

        if (imageUrls.get(mediaId) == null) {
                // execute() runs onPreExecute synchronously, which stores the default URI for this
                // id before bindCard returns, so this pair of tasks starts at most once per
                // non-null media id.
                new ArtistImageTask(item,holder).execute();
                new ColorTask(holder,position).execute();
        }
        else if (imageUrls.get(mediaId) != defaultRes) {

                // The cover loads without animation and the palette callback recolors the panel
                // and text. Unlike the task's callback it does not notify the adapter, so this
                // bind triggers no further rebind.
                GlideImageLoader.load(context, imageUrls.get(mediaId))
                    .placeholder(R.drawable.default_singer)
                    .dontAnimate()
                    .listener(GlidePalette.with(imageUrls.get(mediaId)).use(BitmapPalette.Profile.VIBRANT).intoCallBack(new BitmapPalette.CallBack() {
                        @Override
                        public void onPaletteLoaded(Palette palette) {
                            Integer mutedPalette =  ContextCompat.getColor(context,android.R.color.secondary_text_dark);
                            int vibrantColor = palette.getVibrantColor( palette.getMutedColor( mutedPalette ) );
                            holder.panel.setBackgroundColor(vibrantColor);
                            int contrastColor = ColorUtils.getContrastColor(vibrantColor);
                            holder.title.setTextColor(contrastColor);
                            holder.description.setTextColor(contrastColor);
                            holder.loaded = true;
                        }
                    }).crossfade(true))
                    .into(holder.cover);

        } else {
            cacheDefaultCover(holder, mediaId);
        }
    }

    /**
     * Every position is its own view type, so RecyclerView reuses a holder only for the same
     * position, and holders captured by the async tasks keep showing the card they were started
     * for.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because createCardHolder builds only CardViewHolders.
        bindCard((CardViewHolder)holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardHolder(parent, viewType);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        releaseCard((CardViewHolder)holder);
    }

}
