// Stand-in for the unserved Google Play services App Indexing API: a plain stand-in, no Google
// services here, so nothing is indexed.
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Records nothing remotely.
 */
public class AppIndexApi {

    /** Starts the action: nothing to do. */
    public void start(GoogleApiClient client, Action action) {
    }

    /** Ends the action: nothing to do. */
    public void end(GoogleApiClient client, Action action) {
    }
}
