package com.ixbeto.glideapp.managers;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.R;
import com.ixbeto.glideapp.Utils.GlideAsyncTask;
import com.ixbeto.glideapp.Utils.GlideErrorListener;
import com.ixbeto.glideapp.Utils.GlideListener;
import com.ixbeto.glideapp.Utils.GlideVolleyServer;
import com.ixbeto.glideapp.Utils.SharedVariables;
import com.ixbeto.glideapp.Utils.Utils;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import java.io.IOException;

/**
 * Singleton that throttles GCM registration. It allows at most one attempt per 9 minutes and none
 * within an hour of a server success.
 */
public class GcmManager {

	private static GcmManager instance;
	private static final Object stateLock = new Object();
	private static final Object instanceLock = new Object();
	
	Context mContext;
    private GoogleCloudMessaging gcm;
    /**
     * Volatile because background threads write it (retry loop, async task) while other callers
     * read it under stateLock.
     */
    private volatile long lastAttemptMillis = 0;
    //this indicates to us when the last SUCCESS was
    volatile long lastSuccessMillis = 0;

    //listeners for the server call that unregisters gcm
    GlideListener unregisterListener = new GlideListener() {

        @Override
        public void onResponse(Object apiCallResult) {
            JSONObject apiObj = (JSONObject) apiCallResult;
            Utils.log("GcmManager", "GlideListener.onResponse() unRegisterGcm()", 2);
            if (GlideVolleyServer.verboseLogging)
                Utils.log("GcmManager", "GlideListener.onResponse() unRegisterGcm()" +
                    (apiObj == null ? "null response" : apiObj.toString()), 1);
            if (apiObj.has("success") && apiObj.optBoolean("success"))
                Utils.log("GcmManager", "successfully unregistered registration ID from GCM on server", 2);
        }
    };

    GlideErrorListener unregisterErrorListener = new GlideErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Utils.log("GcmManager", "GlideListener.onErrorResponse() unRegisterGcm()"
                    + Log.getStackTraceString(error), Log.INFO);
        }
    };
	
    /**
     * Creates the single instance on first call, always with the application context.
     */
    public static synchronized GcmManager getInstance()
    {
    	if(GcmManager.instance == null)
    	{
    		synchronized(GcmManager.instanceLock)
    		{
	    		if(GcmManager.instance == null)
	    		{
	    			GcmManager.instance = new GcmManager(GlideApplication.applicationContext);
	    		}
	    		GcmManager.instanceLock.notifyAll();
    		}
    	}
    	return instance;
    }
    
    //use this to check if we are registered!
    public static String getRegistrationId()
    {
    	return SharedPrefsManager.yf().ym();
    }
    
    private GcmManager(Context c)
    {
    	mContext = c;
    	gcm = GoogleCloudMessaging.aL(mContext);
    }
	
	
	/**
     * Performs the GCM registration against the google cloud and the glide server
     */ 
    public final void registerWithGlideServer()
    {
    	//we allow for an attempt to be submitted every 9 minutes.
    	synchronized(GcmManager.stateLock)
    	{
	    	//if we are trying to register too fast, STOP!
	    	if(System.currentTimeMillis() <= (lastAttemptMillis + (9 * 60 * 1000)))
	    	{
	    		// Uses <=, so with an attempt at time t, calls up to t+9min return here and the
	    		// first one after proceeds.
	    		Utils.log("GcmManager", "not registering GCM to glide server because we attempted within the last 9min", 3);
	    		//manually nofify others that may care that we're done with this mess
	    		GcmManager.stateLock.notifyAll();
	    		return;
	    	}
	    	
	    	//also if we have successfully registered, let wait upwards of an hour before trying to do it again
	    	if(System.currentTimeMillis() <= (lastSuccessMillis + (60 * 60 * 1000)))
	    	{
	    		// Only blocks after a server success. An empty regId or a server error sets
	    		// lastSuccessMillis to 0 and reopens this path.
	    		Utils.log("GcmManager", "not registering GCM to glide server because we succesfully did it within the last hour", 3);
	    		//manually nofify others that may care that we're done with this mess
	    		GcmManager.stateLock.notifyAll();
	    		return;
	    	}
	    	
	    	//remember when this attempt started
	    	lastAttemptMillis = System.currentTimeMillis();
			
			// The attempt time is stored before the slow work starts, so concurrent callers return
			// early while this one runs.
			GcmManager.stateLock.notifyAll();
    	}
    	
		// registerWithGcm can sleep a minute per failure. On the main thread it runs on the pool,
		// and the server call follows in onPostExecute.
		if(Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper()))
    	{
			//if we're inside the UI thread then do the gcm registration in an asynctask
			new GlideAsyncTask (){

			    @Override
			    protected Object doInBackground(Object[] params)
			    {
			    	long startNano = System.nanoTime();
			        String retVal = registerWithGcm();
			        Utils.logTiming(startNano, "GcmManager.registerGCMtoGlideServer().THREAD_POOL_EXECUTOR");
			        return retVal;
			    }
			
			    @Override
			    protected void onPostExecute(Object s) {
			    	String regId = (String)s;
			    	
			    	//kick off the gcm glide server registration call
			    	sendRegistrationToServer(regId);
			     }

				}.executeOnExecutor(GlideAsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    	}
		else
		{
			//we're really on a background thread so we're good
			long startNano = System.nanoTime();
			//kick off the gcm glide server registration call
	    	sendRegistrationToServer(registerWithGcm());
			Utils.logTiming(startNano, "GcmManager.registerGCMtoGlideServer() NonUI Thread");
		}
    }
    
    //NEVER ever call this from the UI thread
    /**
     * Call this from a background thread to do a sync registration.
     * This method will automatically control the sleeping for you.
     * It makes up to 4 tries, sleeping a minute after each failure, and returns the 1st regid that it comes across
     * or "". DO NOT CALL FROM THE MAIN THREAD, it will sleep the thread and block the main thread leaving you with an angry user
     * Recommend that you call this in an AsyncTask, a background thread or an intent service called from within an alarm
     * @return String regId | ""
     */
    final String registerWithGcm()
    {

    	if(gcm == null)
    	{
    		gcm = GoogleCloudMessaging.aL(mContext);
    	}
    	String gcmId = ""; //"" is a special case meaning that we are currently NOT registered with gcm
    	// Sleeps 60 s after every failure, the last one included. Four failures take about 4
    	// minutes and return "".
    	int triesLeft = 4;
    	
    	//make the gcm.register() call multiple times to deal with network connectivity issues
    	while(triesLeft > 0)
    	{
	    	try
	    	{
	    		gcmId = gcm.f("YOUR_GCM_SENDER_ID");
	    		Utils.log("GcmManager", " gcm.register() GCM Registered!!!! ", Log.DEBUG);
	    		//break out so we don't loop again
	    		break;
	    	}
	    	catch (IOException ex)
	        {
	    		//persist the lastAttempt date and go to sleep for a little while
	    		this.lastAttemptMillis = System.currentTimeMillis();
	    		long sleepTime = 60000;
	    		Utils.log("GcmManager", "going to sleep for a 11 seconds to try registering gcm again in a bit", 3);
	    		
	    		//retry
	    		triesLeft--;
	    		
	    		// On the main thread the sleep is skipped, so the four tries run back to back.
	    		if(Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper()))
	    		{
	    			Utils.log("GcmManager", "You idiot!!! you almost told the main thread to sleep!!!!!! monkeypoop!!!", Log.WARN);
	    		}
	    		else
	    		{
	    			//sleep this thread for 1 minute
	    			SystemClock.sleep(sleepTime);
	    		}
	        }
    	}

        return gcmId;
    }
    
    /**
     * @param regId
     */
    final void sendRegistrationToServer(final String regId)
    {
    	//no glide account yet, nothing to register
    	if(SharedVariables.I(GlideApplication.applicationContext) == null)
    	{
    		// lastAttemptMillis was already set, so the next try waits the 9-minute window.
    		Utils.log("GcmManager", "registerGCMtoGlideServerVolleyRequest() not registering because we don't yet have a glide account", Log.INFO);
    		return;
    	}
    	
    	if(TextUtils.isEmpty(regId))
    	{
    		Utils.log("GcmManager", "registerGCMtoGlideServerVolleyRequest() got a null/empty regId", Log.INFO);
    		// Clearing success lets the hour check pass next time, though the 9-minute window
    		// still applies.
    		this.lastSuccessMillis = 0;
    		return;
    	}

        GlideListener l = new GlideListener() {

            @Override
            public void onResponse(Object apiCallResult) {
                JSONObject apiObj = (JSONObject) apiCallResult;
                Utils.log("GcmManager", "GlideListener.onResponse() registerGcmToGlideServer()", 2);
                if (GlideVolleyServer.verboseLogging)
                    Utils.log("GcmManager", "GlideListener.onResponse() registerGcmToGlideServer()" +
                        (apiObj == null ? "null response" : apiObj.toString()), 1);
                
                //store the regId so that we know we are registered
                SharedPrefsManager.yf().fg(regId);
                
                //now update the variable that tracks us so dat we know when to do it again
                lastSuccessMillis = System.currentTimeMillis();
            }
        };
        
        GlideErrorListener el = new GlideErrorListener(){
			@Override
			public void onErrorResponse(VolleyError error) {
                Utils.log("GcmManager", "GlideListener.onErrorResponse() registerGcmToGlideServer()" 
                		+ Log.getStackTraceString(error), Log.INFO);
                lastSuccessMillis = 0;
			}
        };
        long onehour = (60 * 60 * 1000);
        // Checked again because time has passed since the check in registerWithGlideServer, and a
        // success recorded meanwhile skips the request.
        if(System.currentTimeMillis() >= (lastSuccessMillis + onehour))
        {
	        GlideVolleyServer server = GlideVolleyServer.getInstance();
	        // The regId is stored and lastSuccessMillis set only in l's response callback, not
	        // here.
	        server.updatePushToken(regId, "add", l, el);
        }
    }
    
	//PRECONDITION: this needs to be called from the UI thread
	/**
	 * Check the device to make sure it has the Google Play Services APK. This may be called by a heavy weight
	 * activity that knows what to do if it fails.
	 */
	public static boolean checkPlayServices(Activity activty) {
	
		// A missing or finishing activity gets false without any check or UI.
		if (activty == null || activty.isFinishing())
		{
			return false;
		}
		
		boolean isEnabled = false;	
		
	    int resultCode = GooglePlayServicesUtil.aF(activty);
	    // Only 0 returns true. Other codes return false, after either the dialog with request code
	    // 9000 when cf accepts the code, or a toast and finishing the activity.
	    if (resultCode != 0) {
	        if (GooglePlayServicesUtil.cf(resultCode)) {
	            GooglePlayServicesUtil.a(resultCode, activty,
	            		9000).show();
	        } else {
	            Utils.log("GcmManager", "checkPlayServices(): This device is not supported.", Log.INFO);
	            if(!activty.isFinishing()) {
	                Toast.makeText(activty, R.string.service_device_unsupported,
	                        Toast.LENGTH_LONG).show();
	               activty.finish();
	            }
	        }
	    }
	    else
	    {
	    	Utils.log("GcmManager", "checkPlayServices(): This device is supported :)", 1);
	    	isEnabled = true;
	    }
	    
	    return isEnabled;
	}
	
	/**
	 * Acts only when no regId is stored, and the throttle in registerWithGlideServer still
	 * applies.
	 */
	public final void registerIfMissing()
	{
		//the registration id stored in the sharedPrefs
        String regId = GcmManager.getRegistrationId();

        if (TextUtils.isEmpty(regId))
       	{
        	this.registerWithGlideServer();
       	}
	}
	
	/**
	 * Sets the last attempt made to register with GCM to 0
	 * This is useful if your calling code fails to register with GCM / Google Play Services with an unrecoverable error
	 */
	public final void resetLastAttempt()
	{
		//so that the code does not return early caused by the lastAttemptMillis trying to keep us from DOSing.
    	lastAttemptMillis = 0;
	}
}
