/*
 * Holds a throwable and, when executed, hands it to the loader's "reportCrash" entry.
 */
package com.syrotor.appright;

final class AppRight$5 implements AsyncDexLoader$AsyncAction
{
	private Throwable throwable;

	AppRight$5(Throwable throwable)
	{
		this.throwable = throwable;
	}
	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "reportCrash", throwable);
	}
}
