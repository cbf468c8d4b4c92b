// Stand-in for the unserved fragment cover transition library (com.a.a.b): the receiving side.
package com.a.a.b;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Moves the cover from the place {@link c_2} recorded to the to-view's own place and size.
 */
public class b_2 {

    private final Fragment fragment;
    private ImageView to;
    private int duration;
    private Bundle savedInstanceState;

    private b_2(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Starts the transition for the newly shown fragment.
     */
    public static b_2 a(Fragment fragment) {
        return new b_2(fragment);
    }

    /**
     * The view the cover moves to.
     */
    public b_2 a(ImageView to) {
        this.to = to;
        return this;
    }

    /**
     * The animation length in milliseconds.
     */
    public b_2 a(int durationMs) {
        this.duration = durationMs;
        return this;
    }

    /**
     * The fragment's saved state: a restored fragment does not animate.
     */
    public b_2 a(Bundle savedInstanceState) {
        this.savedInstanceState = savedInstanceState;
        return this;
    }

    /**
     * Animates on the next draw when the arguments hold a recorded place and the fragment is new.
     */
    public void a() {
        final Bundle args = fragment.getArguments();
        if (savedInstanceState != null || args == null || !args.containsKey(c_2.KEY_LEFT)) {
            return;
        }
        Bitmap bitmap = args.getParcelable(c_2.KEY_BITMAP);
        if (bitmap != null && to.getDrawable() == null) {
            to.setImageBitmap(bitmap);
        }
        to.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                to.getViewTreeObserver().removeOnPreDrawListener(this);
                int[] location = new int[2];
                to.getLocationOnScreen(location);
                to.setPivotX(0);
                to.setPivotY(0);
                if (to.getWidth() > 0 && to.getHeight() > 0) {
                    to.setScaleX((float) args.getInt(c_2.KEY_WIDTH) / to.getWidth());
                    to.setScaleY((float) args.getInt(c_2.KEY_HEIGHT) / to.getHeight());
                }
                to.setTranslationX(args.getInt(c_2.KEY_LEFT) - location[0]);
                to.setTranslationY(args.getInt(c_2.KEY_TOP) - location[1]);
                to.animate().setDuration(duration)
                        .scaleX(1).scaleY(1).translationX(0).translationY(0);
                return true;
            }
        });
    }
}
