package com.ixbeto.glideapp.Utils;

import java.util.Calendar;

/**
 * Told by the Discover join screens when the user may go on to the next step.
 */
public interface DiscoverFlowInterface {
    void continueFlow(boolean joined, Calendar birthday);
}
