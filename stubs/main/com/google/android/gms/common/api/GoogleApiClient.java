// Stand-in for the unserved Google Play services API client: a plain stand-in, no Google
// services here, so connecting does nothing.
package com.google.android.gms.common.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * API client that keeps its APIs and never talks to Google services.
 */
public class GoogleApiClient {

    private final List<Object> apis;
    private boolean connected;

    private GoogleApiClient(List<Object> apis) {
        this.apis = apis;
    }

    /** Connects: only marks the client connected. */
    public void connect() {
        // No connection is made and no callbacks run; the library's client connects asynchronously
        // and reports through its callbacks.
        connected = true;
    }

    /** Disconnects. */
    public void disconnect() {
        connected = false;
    }

    /**
     * Builder of the client.
     */
    public static class Builder {

        private final List<Object> apis = new ArrayList<>();

        public Builder(Context context) {
        }

        /** Adds an API. */
        public Builder addApi(Object api) {
            apis.add(api);
            return this;
        }

        /** Builds the client. */
        public GoogleApiClient build() {
            return new GoogleApiClient(apis);
        }
    }
}
