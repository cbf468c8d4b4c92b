// Stand-in for the unserved Google Play services App Indexing thing: a plain value holder.
package com.google.android.gms.appindexing;

import android.net.Uri;

/**
 * An indexed thing: its name and URL.
 */
public class Thing {

    private final String name;
    private final Uri url;

    private Thing(String name, Uri url) {
        this.name = name;
        this.url = url;
    }

    /**
     * Builder of a thing.
     */
    public static class Builder {

        private String name;
        private Uri url;

        /** The name. */
        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /** The URL. */
        public Builder setUrl(Uri url) {
            this.url = url;
            return this;
        }

        /** Builds the thing. */
        public Thing build() {
            return new Thing(name, url);
        }
    }
}
