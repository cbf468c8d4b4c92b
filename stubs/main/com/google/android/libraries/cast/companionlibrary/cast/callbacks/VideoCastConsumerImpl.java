// Stand-in for the unserved Cast Companion Library's cast consumer: a plain stand-in, the
// cast manager stand-in never calls it.
package com.google.android.libraries.cast.companionlibrary.cast.callbacks;

/**
 * Cast event consumer with empty defaults.
 */
public abstract class VideoCastConsumerImpl {

    /** A device connected. */
    public void onConnected() {
    }

    /** The cast button's visibility changed. */
    public void onCastAvailabilityChanged(boolean visible) {
    }

    /** The connection was suspended for reason. */
    public void onConnectionSuspended(int reason) {
    }

    /** An operation failed. */
    public void onFailed(int resourceId, int statusCode) {
    }
}
