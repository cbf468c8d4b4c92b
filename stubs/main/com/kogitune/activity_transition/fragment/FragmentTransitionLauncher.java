// Stand-in for the unserved PreLollipopTransition library's fragment transition: the sending side.
package com.kogitune.activity_transition.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

/**
 * Records where the cover is on screen (and its bitmap) into the next fragment's arguments,
 * for {@link FragmentTransition} to animate from.
 */
public class FragmentTransitionLauncher {

    static final String KEY_LEFT = "com.kogitune.activity_transition.left";
    static final String KEY_TOP = "com.kogitune.activity_transition.top";
    static final String KEY_WIDTH = "com.kogitune.activity_transition.width";
    static final String KEY_HEIGHT = "com.kogitune.activity_transition.height";
    static final String KEY_BITMAP = "com.kogitune.activity_transition.bitmap";

    private Bitmap bitmap;
    private ImageView from;

    private FragmentTransitionLauncher() {
    }

    /**
     * Starts a transition.
     */
    public static FragmentTransitionLauncher with(Context context) {
        // The context is ignored in this stub, unlike the library's launcher, which keeps it.
        return new FragmentTransitionLauncher();
    }

    /**
     * The cover bitmap.
     */
    public FragmentTransitionLauncher image(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    /**
     * The view the cover moves from.
     */
    public FragmentTransitionLauncher from(ImageView from) {
        this.from = from;
        return this;
    }

    /**
     * Writes the from-view's screen place and size and the bitmap into the target's arguments,
     * creating them if needed.
     */
    public void prepare(Fragment to) {
        Bundle args = to.getArguments();
        if (args == null) {
            args = new Bundle();
            to.setArguments(args);
        }
        int[] location = new int[2];
        from.getLocationOnScreen(location);
        args.putInt(KEY_LEFT, location[0]);
        args.putInt(KEY_TOP, location[1]);
        args.putInt(KEY_WIDTH, from.getWidth());
        args.putInt(KEY_HEIGHT, from.getHeight());
        args.putParcelable(KEY_BITMAP, bitmap);
    }
}
