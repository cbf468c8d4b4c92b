/*
 * Shows albums as RecyclerView cards with title, artist and cover art. Each card's panel and text
 * are colored from the cover's palette. artUriCache maps a media id to the art URI already chosen
 * for it, which is the given art URI, a URL found by AlbumArtDownloadTask, or the default cover.
 * An album whose art URI is the default cover starts a background lookup; while the device is on
 * mobile data, that lookup waits until streaming is allowed in Preferences. Tapping a card opens
 * DetailActivity with the album's metadata and the cached art URI, using a shared-element
 * transition on Lollipop and later.
 */
package com.player.emp.ui.adapters;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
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

/**
 * Adapts a list of album MediaMetadataCompat items into clickable cards. The first bind of each
 * media id decides its art and stores it in artUriCache, and later binds load from the cache.
 */
public class AlbumsAdapter extends RecyclerView.Adapter {
    private Context context;
    private ArrayList<MediaMetadataCompat> items;
    /**
     * Media id to art URI. An entry is written once art is loaded, found or given up on, and
     * buildMetadata reads it when a card is tapped.
     */
    private HashMap<String, String> artUriCache;

    public AlbumsAdapter(ArrayList<MediaMetadataCompat> items, Context context) {
        this.context = context;
        this.items = items;
        artUriCache = new HashMap<>();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCardHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCard((CardViewHolder) holder, position);
    }

    /**
     * Each position is its own view type, so a holder is only rebound to the item at the position
     * it was created for, and a card never shows another album's colors.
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
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        releaseCard((CardViewHolder) holder);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        recycleCard((CardViewHolder) holder);
    }

    /**
     * Records that the default cover is the final art for this id, so later binds skip the lookup;
     * a null id is not stored.
     */
    private void cacheDefaultArt(final CardViewHolder holder, String id){
        String defaultArt = Uri.parse("android.resource://com.player.emp/" + R.drawable.default_cover).toString();
        if (id != null) {
            artUriCache.put(id, defaultArt);
        }
    }

    /**
     * Trims Glide's memory caches at the moderate level each time a card is recycled.
     */
    public void recycleCard(CardViewHolder holder) {
        super.onViewRecycled(holder);
        Glide.get(context)
                .trimMemory(ComponentCallbacks2.TRIM_MEMORY_MODERATE);
    }

    public CardViewHolder createCardHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_cards, parent, false);
        return new CardViewHolder(v);
    }

    public void releaseCard(CardViewHolder holder) {

    }

    /**
     * Sets the texts, then picks the art. The first bind of an id either starts a lookup, because
     * only the default cover is known, or loads and caches the given URI. Either way it then
     * starts RefreshTask, which rebinds the whole list. Binds of an id already in the cache load
     * the cached URI or mark the default cover.
     */
    public void bindCard(final CardViewHolder holder, int position) {

        MediaMetadataCompat item = items.get(position);
        holder.titleView.setText(item.getString(MediaMetadataCompat.METADATA_KEY_ALBUM));
        holder.descriptionView.setText(item.getString(MediaMetadataCompat.METADATA_KEY_ARTIST));
        final String id = item.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
        holder.setMetadata(item);
        if (artUriCache.get(id) == null) {
            Uri albumArt = Uri.parse(item.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
            // Only the default cover is known, so try to fetch the album art
            if (albumArt.toString().equals(Uri.parse("android.resource://com.player.emp/" + R.drawable.default_cover).toString())){
                // The lookup stores its result in artUriCache and loads it into this holder when
                // it finishes.
                new AlbumArtDownloadTask(item, holder).execute();
            } else {
                // Cached before loading, so the rebind that RefreshTask triggers takes the cached
                // branch and does not load this card a second time through the first branch.
                artUriCache.put(id, albumArt.toString());
                GlideImageLoader
                        .load(context, albumArt)
                        .placeholder(R.drawable.default_cover)
                        .dontAnimate()
                        .listener(GlidePalette.with(albumArt.toString())
                                .use(BitmapPalette.Profile.VIBRANT)
                                .intoCallBack(new BitmapPalette.CallBack() {
                                    @Override
                                    public void onPaletteLoaded(Palette palette) {
                                        // Background color choice: the vibrant color if the
                                        // palette has one, otherwise the muted color, otherwise
                                        // the theme's secondary_text_dark. The text then takes a
                                        // color that contrasts with that background.
                                        int defaultColor = ContextCompat.getColor(context, android.R.color.secondary_text_dark);
                                        int vibrant = palette.getMutedColor(defaultColor);
                                        vibrant = palette.getVibrantColor(vibrant);
                                        holder.panel.setBackgroundColor(vibrant);
                                        int color = ColorUtils.getContrastColor(vibrant);
                                        holder.titleView.setTextColor(color);
                                        holder.descriptionView.setTextColor(color);
                                    }
                                })
                                .crossfade(true)
                        )
                        .into(holder.imageView);
            }
            // RefreshTask does no work in the background; on completion it calls
            // notifyDataSetChanged, which rebinds every visible card.
            new RefreshTask(holder, position).execute();
        } else {
            // The default-cover URI is built here the same way as in cacheDefaultArt and in the
            // first branch.
            String defaultArt = Uri.parse("android.resource://com.player.emp/" + R.drawable.default_cover).toString();
            if (artUriCache.get(id) != null && artUriCache.get(id) != defaultArt) {
                GlideImageLoader
                        .load(context, artUriCache.get(id))
                        .placeholder(R.drawable.default_cover)
                        .dontAnimate()
                        .listener(GlidePalette.with(artUriCache.get(id))
                                .use(BitmapPalette.Profile.VIBRANT)
                                .intoCallBack(new BitmapPalette.CallBack() {
                                    @Override
                                    public void onPaletteLoaded(Palette palette) {
                                        int defaultColor = ContextCompat.getColor(context, android.R.color.secondary_text_dark);
                                        int vibrant = palette.getMutedColor(defaultColor);
                                        vibrant = palette.getVibrantColor(vibrant);
                                        holder.panel.setBackgroundColor(vibrant);
                                        int color = ColorUtils.getContrastColor(vibrant);
                                        holder.titleView.setTextColor(color);
                                        holder.descriptionView.setTextColor(color);
                                    }
                                })
                                .crossfade(true)
                        )
                        .into(holder.imageView);
            } else {
                // Keeps the default cover for this id, so it stays on the card.
                cacheDefaultArt(holder, id);
            }
        }
    }

    /**
     * Empty background step whose only effect is a notifyDataSetChanged on the UI thread once the
     * task finishes.
     */
    private class RefreshTask extends AsyncTask<Void, Void, String> {
        private CardViewHolder holder;
        private int position;

        public RefreshTask(CardViewHolder holder, int position) {
            this.holder = holder;
            this.position = position;
        }

        @Override
        protected String doInBackground(Void... params) {
            return loadArt(params);
        }

        @Override
        protected void onPostExecute(String path) {
            refreshAfterLoad(path);
        }

        protected String loadArt(Void... voids) {
            return null;
        }

        /**
         * Rebinds all cards; ids that are already cached then take the cached branch of bindCard.
         */
        protected void refreshAfterLoad(String path) {
            notifyDataSetChanged();
            cancel(true);
        }
    }

    /**
     * Holds one card's views and its album metadata; a tap on the card opens the album's detail
     * screen.
     */
    public class CardViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView;
        public TextView descriptionView;
        public Palette palette = null;
        public MediaMetadataCompat mediaMetadata = null;
        public LinearLayout panel;
        public ImageView imageView;

        /**
         * The whole card is the click target. The default cover and a grey panel show until a
         * palette callback recolors them.
         */
        public CardViewHolder(View v) {
            super(v);
            v.setOnClickListener(this);
            titleView = (TextView) v.findViewById(R.id.card_title);
            descriptionView = (TextView) v.findViewById(R.id.card_description);
            panel = (LinearLayout) v.findViewById(R.id.card_panel);
            imageView = (ImageView) v.findViewById(R.id.card_image);
            imageView.setImageResource(R.drawable.default_cover);
            panel.setBackgroundColor(Color.parseColor("#bab9ba"));
        }

        /**
         * Copies the id, album and artist from the bound item. The art URI comes from artUriCache,
         * so it is whatever has been resolved for this id at the moment of the tap.
         */
        public MediaMetadataCompat buildMetadata() {
            return new MediaMetadataCompat.Builder()
                    .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, this.mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, this.mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
                    .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, this.mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST))
                    .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI, artUriCache.get(this.mediaMetadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID)))
                    .build();
        }

        public void setMetadata(MediaMetadataCompat item) {
            this.mediaMetadata = item;
        }

        /**
         * The detail screen receives the metadata under "_ALBUMID_", inside a bundle stored under
         * "_EXTRA_".
         */
        @Override
        public void onClick(View v) {
            Intent detailIntent = new Intent(context, DetailActivity.class);
            Bundle extras = new Bundle();

            extras.putParcelable("_ALBUMID_", buildMetadata());
            detailIntent.putExtra("_EXTRA_", extras);
            // The scene transition casts context to Activity, so on Lollipop and later the adapter
            // has to be built with an Activity context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Pair<View, String> p1 = Pair.create((View) imageView, imageView.getTransitionName());
                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation((Activity) context, p1);
                context.startActivity(detailIntent, options.toBundle());
            } else
                context.startActivity(detailIntent);
        }
    }

    /**
     * Finds a network art URL for an album whose only art is the default cover. The search runs in
     * the background and its result is applied to the card's holder on the UI thread.
     */
    private class AlbumArtDownloadTask extends AsyncTask<Void, Void, String> {
        private String artPath = null;
        private MediaMetadataCompat metadata;
        private CardViewHolder holder;
        private String mediaId;
        private String album;
        private String artist;

        public AlbumArtDownloadTask(MediaMetadataCompat item, CardViewHolder holder) {
            this.metadata = item;
            this.mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            this.album = metadata.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
            this.artist = metadata.getString(MediaMetadataCompat.METADATA_KEY_ARTIST);
            this.holder = holder;
        }

        @Override
        protected String doInBackground(Void... voids) {
            return fetchArtPath(voids);
        }

        @Override
        protected void onPreExecute() {
            // The dialog is shown at most once per first check. Positive or negative stores
            // whether images may be downloaded, and neutral allows mobile streaming.
            if (Preferences.getInstance().consumeFirstCheck()) {
                ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    new MaterialDialog.Builder(context)
                            .title(context.getString(R.string.dialog_download_image_title))
                            .content(context.getString(R.string.dialog_download_image_content))
                            .positiveText(context.getString(R.string.dialog_positive))
                            .negativeText(context.getString(R.string.dialog_negative))
                            .onPositive(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Preferences.getInstance().setCanDownloadImage(true);
                                }
                            })
                            .onNegative(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
                                    Preferences.getInstance().setCanDownloadImage(false);
                                }
                            })
                            .onNeutral(new MaterialDialog.SingleButtonCallback() {
                                @Override
                                public void onClick(MaterialDialog dialog, DialogAction which) {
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
        protected void onPostExecute(String path) {
            applyArt(path);
        }

        /**
         * While on mobile data, this thread polls isStreamAllowed every 500 ms and does not finish
         * until it returns true. After that, an unknown artist is searched as null, and an unknown
         * album or one named "download" (case-insensitive) is not searched at all, so the method
         * returns null.
         */
        protected String fetchArtPath(Void... voids) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // Wait until streaming over mobile data is allowed
                while (!Preferences.getInstance().isStreamAllowed(context)) {
                    try {
                        Log.e("THREAD_ALBUM", "Sono nel loop");
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // With the artist cleared, the lookup searches by album alone.
            if (UnknownValueUtils.isUnknownValue(artist))
                artist = null;
            if (!UnknownValueUtils.isUnknownValue(album) && !"download".equals(album.toLowerCase()))
                artPath = ArtistImageFetcher.getAlbumImageUrl(context, artist, album);
            return artPath;
        }

        /**
         * s is the value fetchArtPath returned, which is the same as artPath. A non-blank path is
         * cached and loaded into the card; a null or blank one marks the default cover as final
         * for this id.
         */
        protected void applyArt(String s) {
            if (artPath != null && artPath.trim().length() > 0) {
                // Cached before Glide loads it, so a rebind during the load goes to the cached
                // branch instead of starting another lookup.
                artUriCache.put(mediaId, artPath);
                try {
                    GlideImageLoader
                            .load(context, artPath)
                            .placeholder(R.drawable.default_cover)
                            .dontAnimate()
                            .listener(GlidePalette.with(artPath)
                                    .use(BitmapPalette.Profile.VIBRANT)
                                    .intoCallBack(new BitmapPalette.CallBack() {
                                        @Override
                                        public void onPaletteLoaded(Palette palette) {
                                            int defaultColor = ContextCompat.getColor(context, android.R.color.secondary_text_dark);
                                            int vibrant = palette.getMutedColor(defaultColor);
                                            vibrant = palette.getVibrantColor(vibrant);
                                            holder.panel.setBackgroundColor(vibrant);
                                            int color = ColorUtils.getContrastColor(vibrant);
                                            holder.titleView.setTextColor(color);
                                            holder.descriptionView.setTextColor(color);
                                            // Rebinds every card once the colors are known; the
                                            // cached entry keeps this from starting a new lookup
                                            // for this id.
                                            notifyDataSetChanged();
                                        }
                                    })
                                    .crossfade(true)
                            )
                            .into(holder.imageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Caching the default cover stops later binds of this id from starting the lookup
                // again.
                cacheDefaultArt(holder, mediaId);
                //Notify adapter dataset is changed
                notifyDataSetChanged();
            }
            cancel(true);
        }
    }

}
