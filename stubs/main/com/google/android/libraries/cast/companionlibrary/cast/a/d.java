// Stand-in for the unserved Cast Companion Library's cast consumer: a plain stand-in, the
// cast manager stand-in never calls it.
package com.google.android.libraries.cast.companionlibrary.cast.a;

/**
 * Cast event consumer with empty defaults.
 */
public abstract class d {

    /** A device connected. */
    public void c() {
    }

    /** The cast button's visibility changed. */
    public void a(boolean visible) {
    }

    /** The connection was suspended for reason. */
    public void a(int reason) {
    }

    /** An operation failed. */
    public void a(int errorCode, int resId) {
    }
}
