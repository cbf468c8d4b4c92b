// Stand-in for the unserved Cast Companion Library's cast manager: a plain stand-in for the cast
// device side. No cast device is ever found, so the route menu item stays hidden.
package com.google.android.libraries.cast.companionlibrary.cast;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.libraries.cast.companionlibrary.cast.a.d;

import java.util.ArrayList;
import java.util.List;

/**
 * Cast manager singleton that never finds a device.
 */
public class e {

    private static e instance;

    private final List<d> consumers = new ArrayList<>();
    private int uiVisibleCount;

    private e() {
    }

    /**
     * Initializes the singleton once and returns it.
     */
    public static synchronized e a(Context context) {
        if (instance == null) {
            instance = new e();
        }
        return instance;
    }

    /**
     * Returns the singleton made by {@link #a(Context)}.
     */
    public static e z() {
        return instance;
    }

    /**
     * Starts looking for devices: none is ever found.
     */
    public void p() {
    }

    /**
     * Returns the route menu item with that id, hidden because no device is available.
     */
    public MenuItem a(Menu menu, int itemId) {
        MenuItem item = menu.findItem(itemId);
        item.setVisible(false);
        return item;
    }

    /**
     * Adds a consumer. No cast event ever reaches it.
     */
    public void a(d consumer) {
        consumers.add(consumer);
    }

    /**
     * Removes a consumer.
     */
    public void b(d consumer) {
        consumers.remove(consumer);
    }

    /**
     * Counts a visible UI.
     */
    public void b() {
        uiVisibleCount++;
    }

    /**
     * Counts a UI that went away.
     */
    public void c() {
        uiVisibleCount--;
    }
}
