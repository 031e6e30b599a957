/*
 * Stores a zone name and passes it to the loader's "start_zone" entry when executed.
 */
package com.syrotor.appright;

final class AppRight$14 implements AsyncDexLoader$AsyncAction
{
	private String zoneName;

	AppRight$14(String zoneName)
	{
		this.zoneName = zoneName;
	}

	@Override
	public final void execute()
	{
		AsyncDexLoader.getInstance().invokeMethod(null, "start_zone", zoneName);
	}
}
