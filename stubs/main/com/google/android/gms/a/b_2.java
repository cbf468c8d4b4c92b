// Stand-in for the unserved Google Play services App Indexing entry point: a plain stand-in,
// no Google services here, so nothing is indexed.
package com.google.android.gms.a;

import com.google.android.gms.common.api.c_2;

/**
 * App Indexing API token and the API that starts and ends actions.
 */
public class b_2 {

    /** The App Indexing API, passed to the API client builder. */
    public static final Object a = new Object();

    /** Starts and ends indexed actions. */
    public static final AppIndexApi c = new AppIndexApi();

    /**
     * Records nothing remotely.
     */
    public static class AppIndexApi {

        /** Starts the action: nothing to do. */
        public void a(c_2 client, a_2 action) {
        }

        /** Ends the action: nothing to do. */
        public void b(c_2 client, a_2 action) {
        }
    }
}
