/*
 * One deferred call into the loaded code, run through execute without arguments.
 */
package com.syrotor.appright;

public abstract interface AsyncDexLoader$AsyncAction
{
	public abstract void execute();
}
