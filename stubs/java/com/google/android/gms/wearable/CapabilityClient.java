package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): which node declares which capability. */
public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    private final DataLayer layer;

    CapabilityClient(DataLayer layer) {
        this.layer = layer;
    }

    public interface OnCapabilityChangedListener {
        void onCapabilityChanged(CapabilityInfo capabilityInfo);
    }

    /** The other node, when it is connected and declares the capability (a node is reachable while connected). */
    public Task<CapabilityInfo> getCapability(String capability, int nodeFilter) {
        // nodeFilter is ignored, so FILTER_ALL also gives only the connected node, whereas Play
        // services would list known nodes that are not reachable too.
        return Tasks.forResult(layer.capability(capability));
    }

    public Task<Void> addListener(OnCapabilityChangedListener listener, String capability) {
        synchronized (layer.capabilityListeners) {
            layer.capabilityListeners.add(new Registration(listener, capability));
        }
        return Tasks.forResult(null);
    }

    public Task<Void> addLocalCapability(String capability) {
        layer.setCapability(capability, true);
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocalCapability(String capability) {
        layer.setCapability(capability, false);
        return Tasks.forResult(null);
    }

    static final class Registration {
        final OnCapabilityChangedListener listener;
        final String capability;

        Registration(OnCapabilityChangedListener listener, String capability) {
            this.listener = listener;
            this.capability = capability;
        }
    }
}
