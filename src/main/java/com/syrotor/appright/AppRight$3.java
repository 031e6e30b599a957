/*
 * Sends a message to the loader's "reportBug" entry, with a stack trace fetched first through its
 * "getStackTraceBelowCurrent" entry.
 */
package com.syrotor.appright;

final class AppRight$3 implements AsyncDexLoader$AsyncAction
{
	private String message;

	AppRight$3(String message)
	{
		this.message = message;
	}

	@Override
	public final void execute()
	{
		AsyncDexLoader loader = AsyncDexLoader.getInstance();
		// If the inner lookup fails, it returns null, and that null becomes the list argument.
		loader.invokeMethod(null,
				"reportBug",
				message,
				loader.invokeMethod(null, "getStackTraceBelowCurrent", AppRight.class, "reportBug"));
	}
}
