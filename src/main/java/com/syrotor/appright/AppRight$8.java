/*
 * When executed, invokes the loader's "sendNow" entry with no arguments.
 */
package com.syrotor.appright;

final class AppRight$8 implements AsyncDexLoader$AsyncAction
{
	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "sendNow");
	}
}
