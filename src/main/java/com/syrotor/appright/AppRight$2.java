/*
 * Holds a context, app id and app key, and when executed passes them with true to the loader's
 * "start" entry.
 */
package com.syrotor.appright;

import android.content.Context;

final class AppRight$2 implements AsyncDexLoader$AsyncAction
{
	private Context context;
	private String appId;
	private String appKey;

	AppRight$2(Context context, String appId, String appKey)
	{
		this.context = context;
		this.appId = appId;
		this.appKey = appKey;
	}

	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "start", context, appId, appKey, true);
	}
}
