// Stand-in for the Facebook SDK 3.x SessionState (sign-in; 3.x is not served): the states the Session stand-in reports.
package com.facebook;

public enum SessionState {
    OPENED,
    CLOSED
}
