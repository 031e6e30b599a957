/*
 * When executed, invokes the loader's "clear_user_data" entry with no arguments.
 */
package com.syrotor.appright;

final class AppRight$11 implements AsyncDexLoader$AsyncAction
{
	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "clear_user_data");
	}
}
