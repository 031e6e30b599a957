/*
 * Process-wide holder for the loaded class and its method map, created lazily by getInstance with
 * double-checked locking. invokeMethod looks up a method by key and calls it, logging and
 * returning null on a missing key or any failure. runAction runs an action only once loading has
 * set ready.
 */
package com.syrotor.appright;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import android.util.Log;

public class AsyncDexLoader
{
	private static AsyncDexLoader instance = null;

	Context context;
	Class dexClass;
	boolean ready = false;
	Map methodMap = new HashMap();
	AsyncDexLoader$AsyncAction pendingAction;

	private AsyncDexLoader()
	{
	}

	public static AsyncDexLoader getInstance()
	{
		if (instance == null) {
			synchronized (AsyncDexLoader.class) {
				if (instance == null) {
					instance = new AsyncDexLoader();
				}
			}
		}

		return instance;
	}

	public final Object invokeMethod(Object object, String methodName,
			Object... args)
	{
		try {
			Method method;
			method = (Method) methodMap.get(methodName);

			if (method == null) {
				Log.e("appright", "failed to invoke method: " + methodName
						+ " method is null");
				return null;
			}

			// The object parameter is not used; every call passes a null receiver.
			return method.invoke(null, args);
		} catch (InvocationTargetException e) {
			// For an exception thrown inside the invoked method, the log shows its cause rather
			// than the wrapper.
			Log.e("appright", "failed to invoke method: " + methodName + " "
					+ e.getCause());
		} catch (IllegalAccessException e) {
			Log.e("appright", "failed to invoke method: " + methodName + " "
					+ e);
		} catch (Throwable e) {
			Log.e("appright", "failed to invoke method: " + methodName + " "
					+ e);
		}

		return null;
	}

	public final void runAction(AsyncDexLoader$AsyncAction action)
	{
		if (!ready) {
			// An action arriving before ready is dropped, not stored.
			return;
		}
		action.execute();
	}
}
