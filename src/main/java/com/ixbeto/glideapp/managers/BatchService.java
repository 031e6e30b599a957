/*
 * Runs a background pass for each queued intent, one at a time, that has the database helper
 * request missing users, then missing threads, then missing messages. The pass is skipped when no
 * account id is stored. A shared static counter advances before each of the three requests and
 * once after the last, so other code can read how far a pass has got.
 */
package com.ixbeto.glideapp.managers;

import android.app.IntentService;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.Utils.Diablo1DatabaseHelper;
import com.ixbeto.glideapp.Utils.Utils;

import java.util.concurrent.atomic.AtomicInteger;

public class BatchService extends IntentService {
	
	/**
	 * Starts at -1 and is never reset here, so one full pass leaves it at 3 and a second at 7.
	 */
	public static AtomicInteger progress = new AtomicInteger(-1);
	
	private static int requestCount = 0;

	public BatchService(String name) {
		super(name);
		Utils.log("BatchService", "BatchService.BatchService()", 2);
	}
	/**
	 * The no-argument constructor lets Android create the service from its manifest entry.
	 */
	public BatchService() {
		super("BatchService");
	}
	@Override
	public void onCreate()
	{
		Utils.log("BatchService", "BatchService.onCreate()", 2);
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Utils.log("BatchService", "BatchService.onHandleIntent()", 2);
		String acctId =  GlideApplication.getMyGlideId();
        if(TextUtils.isEmpty(acctId))
        {
        	Utils.log("BatchService", "BatchService.onHandleIntent() bouncing since no account", 2);
        	return;
        }
		// Counted only after the account check, so a skipped pass leaves progress unchanged.
		progress.addAndGet(1);
		//request the glideIds
		SystemClock.sleep(500);
		requestCount = Diablo1DatabaseHelper.getInstance().requestMissingUsers();
		Utils.log("BatchService", "BatchService.onHandleIntent() requesting this many glideIds: " + requestCount, 1);
		
			progress.addAndGet(1);
			//request some threads
			requestCount = Diablo1DatabaseHelper.getInstance().requestMissingThreads();
			Utils.log("BatchService", "BatchService.onHandleIntent() requesting this many threadIds: " + requestCount, 1);
			
				progress.addAndGet(1);
				//request some thread messages
				requestCount = Diablo1DatabaseHelper.getInstance().requestMissingMessages();
				Utils.log("BatchService", "BatchService.onHandleIntent() requesting this many messageIds: " + requestCount, 1);
				progress.addAndGet(1);
		
	}
	

}
