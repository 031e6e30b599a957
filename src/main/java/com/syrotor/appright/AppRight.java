/*
 * Forwards a crash and its thread to the loader, which drops it unless ready.
 */
package com.syrotor.appright;

public class AppRight {

	public static void reportCrashWithThread(final Throwable ex,
			final Thread thread)
	{
		AsyncDexLoader
				.getInstance()
				.runAction(new AppRight$6(ex, thread));
	}
}
