/*
 * Loads a class named com.syrotor.appright.AppRight through DexLoader, then fills the loader's
 * method map with reflective handles under short keys such as "start" or "sendNow", which
 * invokeMethod later looks up. On success it marks the loader ready and stores false under
 * "appright_load_dex_async" in the "appright_pref" preferences. On any failure it logs, drops the
 * class and clears the map. Either way it then posts the loader's pending action, if one is set,
 * to the main thread.
 */
package com.syrotor.appright;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.syrotor.dex.DexLoader;

import java.lang.reflect.Method;
import java.util.ArrayList;

class AsyncDexLoader$LoadDexRunnable implements Runnable
{
	private AsyncDexLoader loader;

	@Override
    public void run()
    {

    	// The body runs exactly once, since the loop condition is false.
    	do {
            // Loading is skipped when a class is already set, so a later run only posts the
            // pending action again.
            if (loader.dexClass == null) {
                try {
                    loader.dexClass = DexLoader.loadClass(loader.context, "com.syrotor.appright.AppRight");
                    // Private wrapper methods are found with getDeclaredMethod and made
                    // accessible, while the public ones further down are found with getMethod.
                    Method getStackTraceBelowCurrent = loader.dexClass.getDeclaredMethod(
                            "wrappedGetStackTraceBelowCurrent",
                            Class.class, String.class);
                    getStackTraceBelowCurrent.setAccessible(true);
                    loader.methodMap.put("getStackTraceBelowCurrent", getStackTraceBelowCurrent);

                    // The last parameter is the boxed Boolean, which matches the true that callers
                    // pass, because varargs boxes it.
                    Method start = loader.dexClass.getDeclaredMethod("wrappedStart", Context.class,
                            String.class, String.class, Boolean.class);
                    start.setAccessible(true);
                    loader.methodMap.put("start", start);

                    Method reportBug = loader.dexClass.getDeclaredMethod("wrappedReportBug", String.class,
                            ArrayList.class);
                    reportBug.setAccessible(true);
                    loader.methodMap.put("reportBug", reportBug);

                    Method reportException = loader.dexClass.getMethod("reportException", Throwable.class);
                    loader.methodMap.put("reportException", reportException);

                    Method addMarker = loader.dexClass.getDeclaredMethod("wrappedAddMarker",
                            String.class, ArrayList.class);
                    addMarker.setAccessible(true);
                    loader.methodMap.put("addMarker", addMarker);

                    Method sendNow = loader.dexClass.getMethod("sendNow");
                    loader.methodMap.put("sendNow", sendNow);

                    Method clear_user_data = loader.dexClass.getMethod("clearUserMetadata");
                    loader.methodMap.put("clear_user_data", clear_user_data);

                    Method clear_user_class = loader.dexClass.getMethod("clearUserClass");
                    loader.methodMap.put("clear_user_class", clear_user_class);

                    Method put_user_data = loader.dexClass.getMethod("putUserMetadata", String.class,
                            String.class);
                    loader.methodMap.put("put_user_data", put_user_data);

                    Method remove_user_data = loader.dexClass.getMethod("removeUserMetadata", String.class);
                    loader.methodMap.put("remove_user_data", remove_user_data);

                    Method set_user_class = loader.dexClass.getMethod("setUserClass", String.class);
                    loader.methodMap.put("set_user_class", set_user_class);

                    Method start_zone = loader.dexClass.getMethod("startZone", String.class);
                    loader.methodMap.put("start_zone", start_zone);

                    Method stop_zone = loader.dexClass.getMethod("stopZone");
                    loader.methodMap.put("stop_zone", stop_zone);

                    Method reportCrash = loader.dexClass.getMethod("reportCrash", Throwable.class);
                    loader.methodMap.put("reportCrash", reportCrash);

                    // This entry uses the same method name as the one above but the two-argument
                    // overload, stored under its own key so the two do not collide.
                    Method reportCrashWithThread = loader.dexClass.getMethod("reportCrash", Throwable.class, Thread.class);
                    loader.methodMap.put("reportCrashWithThread", reportCrashWithThread);
                    
                    // Ready is set only after every lookup has succeeded; a missing method throws
                    // before this point, and ready keeps its earlier value.
                    synchronized (AsyncDexLoader.class) {
                    	loader.ready = true;
        			}

                    // The preference write comes after ready is set; commit writes synchronously
                    // on this thread.
                    final SharedPreferences pref = loader.context
                            .getSharedPreferences("appright_pref", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putBoolean("appright_load_dex_async", false);
                    editor.commit();
                } catch (Throwable e) {
                	// Catching Throwable covers both a failed class load and a missing method.
                	// Clearing the map also removes entries stored before the failure, so
                	// invokeMethod then logs "method is null" for every key.
                	Log.e("appright", "failed to load dex: " + e);
                    loader.dexClass = null;
                    loader.methodMap.clear();
                }

            }

            // run pending action
            new Handler(loader.context.getMainLooper())
                    .post(new Runnable() {
                        // This runs on the main looper whether or not loading succeeded; after a
                        // failure, the action's calls only log and return null.
                        @Override
                        public void run()
                        {
                            if (loader.pendingAction != null) {
                                loader.pendingAction.execute();
                            }
                        }
                    });
        }
        while(false);

    }
}
