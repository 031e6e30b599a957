/*
 * Holds a throwable and a thread, and passes both to the loader's "reportCrashWithThread" entry
 * when executed.
 */
package com.syrotor.appright;

final class AppRight$6 implements AsyncDexLoader$AsyncAction
{
	private Throwable throwable;
	private Thread thread;

	AppRight$6(Throwable ex, Thread t)
	{
		this.throwable = ex;
		this.thread = t;
	}

	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "reportCrashWithThread", throwable, thread);
	}
}
