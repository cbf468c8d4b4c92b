// Stand-in for the unserved fragment cover transition library (com.a.a.b): the sending side.
package com.a.a.b;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

/**
 * Records where the cover is on screen (and its bitmap) into the next fragment's arguments,
 * for {@link b_2} to animate from.
 */
public class c_2 {

    static final String KEY_LEFT = "com.a.a.b.left";
    static final String KEY_TOP = "com.a.a.b.top";
    static final String KEY_WIDTH = "com.a.a.b.width";
    static final String KEY_HEIGHT = "com.a.a.b.height";
    static final String KEY_BITMAP = "com.a.a.b.bitmap";

    private Bitmap bitmap;
    private ImageView from;

    private c_2() {
    }

    /**
     * Starts a transition.
     */
    public static c_2 a(Context context) {
        return new c_2();
    }

    /**
     * The cover bitmap.
     */
    public c_2 a(Bitmap bitmap) {
        this.bitmap = bitmap;
        return this;
    }

    /**
     * The view the cover moves from.
     */
    public c_2 a(ImageView from) {
        this.from = from;
        return this;
    }

    /**
     * Writes the from-view's screen place and size and the bitmap into the target's arguments,
     * creating them if needed.
     */
    public void a(Fragment to) {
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
