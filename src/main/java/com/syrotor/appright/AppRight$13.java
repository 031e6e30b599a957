/*
 * When executed, invokes the loader's "clear_user_class" entry with no arguments.
 */
package com.syrotor.appright;

final class AppRight$13 implements AsyncDexLoader$AsyncAction
{
	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "clear_user_class");
	}
}
