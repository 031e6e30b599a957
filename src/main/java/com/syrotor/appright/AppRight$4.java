/*
 * Holds a throwable and, when executed, hands it to the loader's "reportException" entry.
 */
package com.syrotor.appright;

final class AppRight$4 implements AsyncDexLoader$AsyncAction
{
	private Throwable throwable;

	AppRight$4(Throwable throwable)
	{
		this.throwable = throwable;
	}
	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "reportException", throwable);
	}
}
