// Stand-in for the unserved Google Play services App Indexing entry point: a plain stand-in,
// no Google services here, so nothing is indexed.
package com.google.android.gms.appindexing;

/**
 * App Indexing API token and the API that starts and ends actions.
 */
public class AppIndex {

    /** The App Indexing API, passed to the API client builder. */
    public static final Object API = new Object();

    /** Starts and ends indexed actions. */
    public static final AppIndexApi AppIndexApi = new AppIndexApi();
}
