// Stand-in for the unserved Cast Companion Library's intro overlay: a plain stand-in, there is
// nothing to introduce without a cast device.
package com.google.android.libraries.cast.companionlibrary.widgets;

import android.app.Activity;
import android.view.MenuItem;

/**
 * Cast intro overlay that shows nothing.
 */
public class IntroductoryOverlay {

    private IntroductoryOverlay() {
    }

    /**
     * Shows the overlay: nothing to show.
     */
    public void show() {
    }

    /**
     * Builder of the overlay.
     */
    public static class Builder {

        public Builder(Activity activity) {
        }

        /** The menu item to point at. */
        public Builder setMenuItem(MenuItem item) {
            return this;
        }

        /** The title string resource. */
        public Builder setTitleText(int titleRes) {
            return this;
        }

        /** Asks for the overlay to be shown only once (it never shows). */
        public Builder setSingleTime() {
            return this;
        }

        /** Builds the overlay. */
        public IntroductoryOverlay build() {
            // The menu item, title and single-time flag are dropped here.
            return new IntroductoryOverlay();
        }
    }
}
