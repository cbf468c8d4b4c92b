// Stand-in for the unserved Google Play services API client: a plain stand-in, no Google
// services here, so connecting does nothing.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * API client that keeps its APIs and never talks to Google services.
 */
public class c_2 {

    private final List<Object> apis;
    private boolean connected;

    private c_2(List<Object> apis) {
        this.apis = apis;
    }

    /** Connects: only marks the client connected. */
    public void c() {
        connected = true;
    }

    /** Disconnects. */
    public void d() {
        connected = false;
    }

    /**
     * Builder of the client.
     */
    public static class a_2 {

        private final List<Object> apis = new ArrayList<>();

        public a_2(Context context) {
        }

        /** Adds an API. */
        public a_2 a(Object api) {
            apis.add(api);
            return this;
        }

        /** Builds the client. */
        public c_2 b() {
            return new c_2(apis);
        }
    }
}
