/*
 * Sends a marker string to the loader's "addMarker" entry, together with a stack trace obtained
 * first through its "getStackTraceBelowCurrent" entry.
 */
package com.syrotor.appright;

final class AppRight$7 implements AsyncDexLoader$AsyncAction
{
	private String marker;

	AppRight$7(String marker)
	{
		this.marker = marker;
	}

	@Override
	public final void execute()
	{
		AsyncDexLoader loader = AsyncDexLoader.getInstance();
		loader.invokeMethod(null, "addMarker", marker, loader.invokeMethod(null, "getStackTraceBelowCurrent", AppRight.class, "addMarker"));
	}
}
