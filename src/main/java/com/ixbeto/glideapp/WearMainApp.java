/*
 * Sets up the application. On creation it initializes the shared GlideConnection, attaches
 * SdkResponseHandler to the SDK singleton and registers itself for activity lifecycle callbacks.
 * Those callbacks count the activities that are created, started and resumed. The started count
 * decides when WearDataListenerService runs and when SendGlideMsgIntentService advertises the
 * "glide_wear_app_visible" capability.
 */
package com.ixbeto.glideapp;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ixbeto.glideapp.model.GlideConnection;
import com.ixbeto.glideapp.model.SendGlideMsgIntentService;
import com.ixbeto.glideapp.model.WearDataListenerService;

import renlario.client.RenlarioSDK;
import renlario.client.MainApp;

public class WearMainApp extends MainApp implements Application.ActivityLifecycleCallbacks {

	private static SdkResponseHandler responseListener;
	private static RenlarioSDK sdk;
	private static final String TAG = WearMainApp.class.getSimpleName();
	/**
	 * Each counter is raised and lowered by a pair of callbacks, so it equals the number of
	 * activities currently in that state. Only startedCount is read in this class.
	 */
	private static int resumedCount = 0;
	private static int startedCount = 0;
	private static int createdCount = 0;

	public static RenlarioSDK getSdk() {
		return sdk;
	}

	/**
	 * True while at least one activity is between onStart and onStop.
	 */
	public static boolean isStarted() {
		return startedCount > 0;
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		createdCount++;
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		createdCount--;
	}

	@Override
	public void onActivityPaused(Activity activity) {
		resumedCount--;
	}

	@Override
	public void onActivityResumed(Activity activity) {
		resumedCount++;
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedCount++;
		// The service starts and the capability is added only when the count goes from 0 to 1.
		// Moving between two activities goes 1→2→1, because the new activity starts before the old
		// one stops, so nothing restarts.
		if(startedCount == 1) {
			Log.d(TAG, "onActivityStarted: Application started!");
			getAppContext().startService(new Intent
					(getAppContext(), WearDataListenerService.class));
			SendGlideMsgIntentService.addCapability("glide_wear_app_visible");
		}
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedCount--;
		// Reaching 0 means no activity is started. The capability is removed first, and then the
		// service is stopped.
		if(startedCount == 0) {
			Log.d(TAG, "onActivityStarted: Application stopped!");
			SendGlideMsgIntentService.removeCapability("glide_wear_app_visible");
			getAppContext().stopService(new Intent
					(getAppContext(), WearDataListenerService.class));
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

		initFlixMainApp();

		// Initialized before any activity exists, because the reply screens call isConnected on
		// this instance.
		GlideConnection.getInstance().initialize(getApplicationContext());
		responseListener = SdkResponseHandler.getInstance();
		sdk = RenlarioSDK.getInstance();
		sdk.addResponseListener(responseListener);
		registerActivityLifecycleCallbacks(this);

	}
}
