package com.google.android.gms.wearable;

import android.content.Context;
import android.os.Looper;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): the clients of this process's node. */
public class Wearable {
    private Wearable() {
    }

    public static MessageClient getMessageClient(Context context) {
        return new MessageClient(DataLayer.get(context));
    }

    public static CapabilityClient getCapabilityClient(Context context) {
        return new CapabilityClient(DataLayer.get(context));
    }

    public static DataClient getDataClient(Context context) {
        return new DataClient(DataLayer.get(context));
    }

    public static ChannelClient getChannelClient(Context context) {
        return new ChannelClient(DataLayer.get(context), null);
    }

    /** Callbacks of the client come on the options' looper (else the main looper). */
    public static ChannelClient getChannelClient(Context context, WearableOptions options) {
        return new ChannelClient(DataLayer.get(context), options.looper);
    }

    public static final class WearableOptions {
        final Looper looper;

        private WearableOptions(Looper looper) {
            this.looper = looper;
        }

        public static final class Builder {
            private Looper looper;

            public Builder setLooper(Looper looper) {
                this.looper = looper;
                return this;
            }

            public WearableOptions build() {
                return new WearableOptions(looper);
            }
        }
    }
}
