// Stand-in for the unserved Google Play services App Indexing action: a plain value holder.
package com.google.android.gms.appindexing;

/**
 * An indexed action: its type, object and status.
 */
public class Action {

    /**
     * Unlike the library's Action, this one does not extend Thing.
     */
    private final String type;
    private final Thing object;
    private final String status;

    private Action(String type, Thing object, String status) {
        this.type = type;
        this.object = object;
        this.status = status;
    }

    /**
     * Builder of an action.
     */
    public static class Builder {

        private final String type;
        private Thing object;
        private String status;

        public Builder(String type) {
            this.type = type;
        }

        /** The thing the action is about. */
        public Builder setObject(Thing object) {
            this.object = object;
            return this;
        }

        /** The action status. */
        public Builder setActionStatus(String status) {
            this.status = status;
            return this;
        }

        /** Builds the action. */
        public Action build() {
            return new Action(type, object, status);
        }
    }
}
