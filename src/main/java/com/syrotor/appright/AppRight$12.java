/*
 * Stores a user class string and passes it to the loader's "set_user_class" entry when executed.
 */
package com.syrotor.appright;

final class AppRight$12 implements AsyncDexLoader$AsyncAction
{
	private String userClass;

	AppRight$12(String userClass)
	{
		this.userClass = userClass;
	}

	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "set_user_class", userClass);
	}
}
