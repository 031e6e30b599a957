package renlario.client.application;

import android.util.Log;

/**
 * Routes error logging through android.util.Log, returning its result.
 */
public final class LogUtil 
{
	public static int logError(String tag, String message) 
	{
		return Log.e(tag, message);
	}
}
