// Stand-in for the unserved Cast Companion Library's intro overlay: a plain stand-in, there is
// nothing to introduce without a cast device.
package com.google.android.libraries.cast.companionlibrary.widgets;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Cast intro overlay that shows nothing.
 */
public class b_2 {

    private b_2() {
    }

    /**
     * Shows the overlay: nothing to show.
     */
    public void a() {
    }

    /**
     * Builder of the overlay.
     */
    public static class a_2 {

        public a_2(Activity activity) {
        }

        /** The menu item to point at. */
        public a_2 a(MenuItem item) {
            return this;
        }

        /** The title string resource. */
        public a_2 a(int titleRes) {
            return this;
        }

        /** Asks for the overlay to be shown only once (it never shows). */
        public a_2 b() {
            return this;
        }

        /** Builds the overlay. */
        public b_2 a() {
            return new b_2();
        }
    }
}
