// Stand-in for the unserved Google Play services App Indexing action: a plain value holder.
package com.google.android.gms.a;

/**
 * An indexed action: its type, object and status.
 */
public class a_2 {

    private final String type;
    private final d object;
    private final String status;

    private a_2(String type, d object, String status) {
        this.type = type;
        this.object = object;
        this.status = status;
    }

    /**
     * Builder of an action.
     */
    public static class a_3 {

        private final String type;
        private d object;
        private String status;

        public a_3(String type) {
            this.type = type;
        }

        /** The thing the action is about. */
        public a_3 a(d object) {
            this.object = object;
            return this;
        }

        /** The action status. */
        public a_3 b(String status) {
            this.status = status;
            return this;
        }

        /** Builds the action. */
        public a_2 a() {
            return new a_2(type, object, status);
        }
    }
}
