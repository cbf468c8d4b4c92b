// Stand-in for the unserved Glide palette library (com.d.a.a): holds the palette callback type.
package com.d.a.a;

import android.support.v7.graphics.Palette;

/**
 * Holder of the callback that {@link b_2} calls with the palette of a loaded image.
 */
public class a_2 {

    /**
     * Receives the palette of a loaded image.
     */
    public interface a_3 {
        void a(Palette palette);
    }
}
