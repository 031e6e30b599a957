/*
 * Holds a key and a value, and passes both to the loader's "put_user_data" entry when executed.
 */
package com.syrotor.appright;

final class AppRight$9 implements AsyncDexLoader$AsyncAction
{
	private String key;
	private String value;

	AppRight$9(String key, String value)
	{
		this.key = key;
		this.value = value;
	}

	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "put_user_data", key, value);
	}
}
