/*
 * When executed, invokes the loader's "stop_zone" entry with no arguments.
 */
package com.syrotor.appright;

final class AppRight$15 implements AsyncDexLoader$AsyncAction
{
	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "stop_zone");
	}
}
