// Stand-in for the unserved Google Play services App Indexing thing: a plain value holder.
package com.google.android.gms.a;

import android.net.Uri;

/**
 * An indexed thing: its name and URL.
 */
public class d {

    private final String name;
    private final Uri url;

    private d(String name, Uri url) {
        this.name = name;
        this.url = url;
    }

    /**
     * Builder of a thing.
     */
    public static class a_2 {

        private String name;
        private Uri url;

        /** The name. */
        public a_2 c(String name) {
            this.name = name;
            return this;
        }

        /** The URL. */
        public a_2 b(Uri url) {
            this.url = url;
            return this;
        }

        /** Builds the thing. */
        public d b() {
            return new d(name, url);
        }
    }
}
