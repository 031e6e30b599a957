/*
 * Loads the native library when the class is first initialized and reports any load failure
 * through the SDK issue reporter, so a missing library leaves the class usable.
 */
package com.SolsaTia;

import android.util.Log;

import app.log.StringHelper;
import renlario.client.RenlarioSDK;

public class NativeLoader {
    // A missing library is only reported; other failures are rethrown.
    static {
        try {
            System.loadLibrary("MFAGL");
        } catch (UnsatisfiedLinkError e) {
            RenlarioSDK.getInstance().reportIssue(
                    "SolsaTiaGL - System.loadLibrary Failed - UnsatisfiedLinkError",
                    StringHelper.startBuilder("Stack Trace: ")
                            .append(Log.getStackTraceString(e)).toString(), false);
        } catch (Exception exception) {
            RenlarioSDK.getInstance().reportIssue("SolsaTiaGL - System.loadLibrary Failed",
                    StringHelper.startBuilder("Stack Trace: ")
                            .append(Log.getStackTraceString(exception)).toString(), false);
            // Wrapping in an unchecked exception lets it leave the static block, so class
            // initialization fails with ExceptionInInitializerError.
            throw new RuntimeException(exception);
        }
    }
}
