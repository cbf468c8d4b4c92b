/*
 * Pages through the playback queue, one cover image per queue item. instantiateItem inflates a
 * page, starts an asynchronous bitmap load of the item's icon URI into it, adds it to the
 * container and returns the view itself as the page key. That is why isViewFromObject compares by
 * identity and destroyItem removes that same view. Page count and titles come straight from the
 * queue list the adapter was given.
 */
package com.player.emp.ui.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.player.emp.R;
import com.player.emp.glide.GlideImageLoader;
import com.player.emp.util.DisplayUtils;

import java.util.ArrayList;

public class CoverFlowAdapter extends PagerAdapter {

    private Context context;
    private ArrayList<MediaSessionCompat.QueueItem> queue;

    public CoverFlowAdapter(Context context, ArrayList<MediaSessionCompat.QueueItem> queue) {
        this.context = context;
        this.queue = queue;
    }

    private Context getContext() {
        return this.context;
    }

    @Override
    public int getCount() {
        return queue.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

        container.removeView((View)object);
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return queue.get(position).getDescription().getTitle();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        View view = LayoutInflater.from(context).inflate(R.layout.fragment_coverflow, container, false);
        final ImageView coverImage = (ImageView) view.findViewById(R.id.cover_image);

        // A square target whose side is the screen width minus the pixel sizes of 325 dp and 64
        // dp. If getScreenWidth gives 1440 and dpToPx gives 650 and 128, Glide decodes a 662 by
        // 662 bitmap.
        com.bumptech.glide.request.target.SimpleTarget<Bitmap> simpleTarget= new com.bumptech.glide.request.target.SimpleTarget<Bitmap>((DisplayUtils.getScreenWidth(getContext()) - (int)DisplayUtils.dpToPx(325, getContext())) - (int)DisplayUtils.dpToPx(64,getContext()),
                (DisplayUtils.getScreenWidth(getContext()) - (int)DisplayUtils.dpToPx(325, getContext())) - (int)DisplayUtils.dpToPx(64,getContext())) {

            @Override
            public void onResourceReady(Bitmap bitmap, com.bumptech.glide.request.animation.GlideAnimation<? super Bitmap> transition) {
                // The captured ImageView belongs to this page, so the bitmap lands only there.
                coverImage.setImageBitmap(bitmap);
            }
        };

        Uri uri = queue.get(position).getDescription().getIconUri();

        // With no icon URI no load starts and the page keeps the layout's image.
        if (uri != null) {
            String defaultImageUri = Uri.parse("android.resource://com.player.emp/" + R.drawable.default_cover).toString();
            // The small default cover is swapped for the large default drawable, matched by
            // comparing URI strings built the same way.
            if (uri.toString().equals(defaultImageUri))
                uri = Uri.parse("android.resource://com.player.emp/" + R.drawable.default_cover_large);
            // Skipping the memory cache makes each newly instantiated page decode its bitmap
            // again.
            GlideImageLoader.loadBitmap(context, uri)
                    .skipMemoryCache(true)
                    .centerCrop()
                    .dontAnimate()
                    .into(simpleTarget);
        }

        // A tag such as "cover2" for position 2 lets a page be found with findViewWithTag.
        view.setTag("cover" + position);
        container.addView(view);
        return view;
    }
}
