// Stand-in for the unserved PreLollipopTransition library's fragment transition: the receiving side.
package com.kogitune.activity_transition.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

/**
 * Moves the cover from the place {@link FragmentTransitionLauncher} recorded to the to-view's
 * own place and size.
 */
public class FragmentTransition {

    private final Fragment fragment;
    private ImageView to;
    private int duration;

    private FragmentTransition(Fragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Starts the transition for the newly shown fragment.
     */
    public static FragmentTransition with(Fragment fragment) {
        return new FragmentTransition(fragment);
    }

    /**
     * The view the cover moves to.
     */
    public FragmentTransition to(ImageView to) {
        this.to = to;
        return this;
    }

    /**
     * The animation length in milliseconds.
     */
    public FragmentTransition duration(int durationMs) {
        this.duration = durationMs;
        return this;
    }

    /**
     * Animates on the next draw when the arguments hold a recorded place and the fragment is new
     * (a restored fragment, one with saved state, does not animate).
     */
    public ExitFragmentTransition start(Bundle savedInstanceState) {
        final Bundle args = fragment.getArguments();
        if (savedInstanceState != null || args == null || !args.containsKey(FragmentTransitionLauncher.KEY_LEFT)) {
            return new ExitFragmentTransition();
        }
        Bitmap bitmap = args.getParcelable(FragmentTransitionLauncher.KEY_BITMAP);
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
                    to.setScaleX((float) args.getInt(FragmentTransitionLauncher.KEY_WIDTH) / to.getWidth());
                    to.setScaleY((float) args.getInt(FragmentTransitionLauncher.KEY_HEIGHT) / to.getHeight());
                }
                to.setTranslationX(args.getInt(FragmentTransitionLauncher.KEY_LEFT) - location[0]);
                to.setTranslationY(args.getInt(FragmentTransitionLauncher.KEY_TOP) - location[1]);
                to.animate().setDuration(duration)
                        .scaleX(1).scaleY(1).translationX(0).translationY(0);
                return true;
            }
        });
        return new ExitFragmentTransition();
    }
}
