/*
 * Stores a key and passes it to the loader's "remove_user_data" entry when executed.
 */
package com.syrotor.appright;

final class AppRight$10 implements AsyncDexLoader$AsyncAction
{
	private String key;

	AppRight$10(String key)
	{
		this.key = key;
	}

	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "remove_user_data", key);
	}
}
