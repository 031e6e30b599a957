/*
 * Runnable that signals plain success on the Cordova callback it was built with.
 */
package com.syrotor.appright;

import org.apache.cordova.CallbackContext;

class AppRightJavascriptAPI$1 implements Runnable
{
	private CallbackContext callbackContext;

	AppRightJavascriptAPI$1(CallbackContext callbackContext)
	{
		this.callbackContext = callbackContext;
	}

	public void run() {
		callbackContext.success();
	}
}
