// Stand-in for the unserved Cast Companion Library's cast manager: a plain stand-in for the cast
// device side. No cast device is ever found, so the route menu item stays hidden.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.libraries.cast.companionlibrary.cast.callbacks.VideoCastConsumerImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Cast manager singleton that never finds a device.
 */
public class VideoCastManager {

    private static VideoCastManager instance;

    private final List<VideoCastConsumerImpl> consumers = new ArrayList<>();
    private int uiVisibleCount;

    private VideoCastManager() {
    }

    /**
     * Checks for Google Play services: there are none here.
     */
    public static boolean checkGooglePlayServices(Activity activity) {
        // Always false; the library's check can also show a dialog to fix Play services.
        return false;
    }

    /**
     * Returns the singleton, made on first use.
     */
    public static synchronized VideoCastManager getInstance() {
        // Made on first use here, where the library's getInstance throws unless initialize ran
        // first.
        if (instance == null) {
            instance = new VideoCastManager();
        }
        return instance;
    }

    /**
     * Reconnects to the last cast session: there is none, no device is ever found.
     */
    public void reconnectSessionIfPossible() {
    }

    /**
     * Returns the route menu item with that id, hidden because no device is available.
     */
    public MenuItem addMediaRouterButton(Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        item.setVisible(false);
        return item;
    }

    /**
     * Adds a consumer. No cast event ever reaches it.
     */
    public void addVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.add(consumer);
    }

    /**
     * Removes a consumer.
     */
    public void removeVideoCastConsumer(VideoCastConsumerImpl consumer) {
        consumers.remove(consumer);
    }

    /**
     * Counts a visible UI.
     */
    public void incrementUiCounter() {
        uiVisibleCount++;
    }

    /**
     * Counts a UI that went away.
     */
    public void decrementUiCounter() {
        uiVisibleCount--;
    }
}
