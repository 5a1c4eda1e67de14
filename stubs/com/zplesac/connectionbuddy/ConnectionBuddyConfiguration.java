// Stand-in for com.zplesac:connectionbuddy (not served): the global configuration, holding the context.
package com.zplesac.connectionbuddy;

import android.content.Context;

public class ConnectionBuddyConfiguration {

    private final Context context;

    private ConnectionBuddyConfiguration(Builder builder) {
        this.context = builder.context;
    }

    public Context getContext() {
        return context;
    }

    public static class Builder {

        private final Context context;

        /**
         * Unlike the library's builder, this one takes no settings beyond the context.
         */
        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public ConnectionBuddyConfiguration build() {
            return new ConnectionBuddyConfiguration(this);
        }
    }
}
