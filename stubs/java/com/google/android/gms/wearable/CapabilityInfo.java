package com.google.android.gms.wearable;

import java.util.Set;

/** Stand-in for Play services' Wearable Data Layer (see DataLayer): the nodes that declare a capability. */
public interface CapabilityInfo {
    String getName();

    Set<Node> getNodes();
}
