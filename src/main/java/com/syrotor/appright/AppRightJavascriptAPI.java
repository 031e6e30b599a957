/*
 * Cordova plugin class that adds no members to CordovaPlugin.
 */
package com.syrotor.appright;

import org.apache.cordova.CordovaPlugin;

public class AppRightJavascriptAPI extends CordovaPlugin
{
}
