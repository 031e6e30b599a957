/*
 * Builds problem and device reports as JSON and posts them to the reporting server, and records
 * whether this launch is the first ever or the first of this version. reportCrash and
 * reportDevInfoWithLogs each build a JSONObject with a stack-trace text and report flags, then
 * call sendReport. sendReport adds device details through buildDeviceInfo. It then works on
 * GlideAsyncTask.executor, where it may attach logcat output from collectLogs and readLogcat
 * before the HTTP POST. isFirstRun and isFirstRunThisVersion share the "GlideAppInfo" preferences
 * file and lock on the same string literal. Each caches its answer in
 * GlideApplication.launchFlags, so the preferences are read only while no cached value exists.
 */
package com.ixbeto.glideapp.Utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.ixbeto.glideapp.GlideApplication;
import com.ixbeto.glideapp.logger.GlideLogger;
import com.ixbeto.glideapp.logger.GlideLoggerUtils;
import com.ixbeto.glideapp.managers.SharedPrefsManager;
import com.ixbeto.glideapp.model.GlideUser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class AppInfo {
    /**
     * Set by isFirstRunThisVersion to the version string stored by an earlier run, read before it
     * is overwritten; null until that read happens.
     */
    public static String previousVersion;

    private AppInfo() {
        /*
         * This Class is about reporting and UI based configuration info
         *
         */
    }

    /**
     * Every report entry point checks this first. When it is false, reportCrash still runs its
     * runnable, but reportDevInfoWithLogs returns without running it.
     */
    public static boolean isReportingEnabled() {
    	GlideApplication.ensureInitialized();
        return SharedPrefsManager.getInstance().didDeviceAcceptTerms();
    }


    /**
     * Send a report, opetionally with logs
     *
     * @param json Will be used as the data to generate the report.
     * @param sendLogs Whether to include logs or not
     * @param postExecuteRunnable Runnable to run in the callbacks that later occur (i.e. not executed in this method)
     */
    public static void sendReport( Context context, JSONObject json, boolean sendLogs, final Runnable postExecuteRunnable) {
    	// Attach Device info
    	json = buildDeviceInfo(context, json);

	    // The task receives the enriched object as json[0]. The runnable is called from inside
	    // doInBackground, on whichever thread runs it, and not from the caller.
	    new GlideAsyncTask<JSONObject, Void, Boolean>() {
		    @Override
		    protected Boolean doInBackground( JSONObject... json ) {
		    	// Used only by the timing logs on the failure paths.
		    	long start = System.nanoTime();
	            HttpURLConnection connection = null;

	            try {
		            // Collect the logs to be posted to the reporting server
		            String stackTrace = json[0].optString( "stackTrace", "_GetStackTraceError_" );
		            // Logs are read inside the task, so the logcat process never runs on the
		            // caller's thread. A missing "stackTrace" key yields the fixed placeholder
		            // text.
		            String finalHtml = sendLogs ? collectLogs(stackTrace) : "NO LOGS REQUIRED!";

		            // If the put fails, the error is only logged and the report goes out without a
		            // "log" field.
		            try{
			            json[0].put( "log", finalHtml );
		            }
		            catch( JSONException e ){
		            	Utils.log("AppInfo", Log.getStackTraceString(e), 4);
		            }

                    URL url = new URL( Constants.getReportsUrl() );

                    connection = (HttpURLConnection) url.openConnection();
                    try {
		                connection.setDoOutput( true );
                        connection.setRequestMethod( "POST" );
                        connection.setRequestProperty( "Content-Type", "application/json" );
                        // The connection attempt may take 5 seconds and each read 30 seconds; a
                        // timeout surfaces as an exception and is handled by the catch below.
                        connection.setConnectTimeout( 5000 );
                        connection.setReadTimeout( 30000 );

                        // Send HTTP POST
                        OutputStream os = connection.getOutputStream();
                        // The body is the whole JSON object encoded as UTF-8, and the stream must
                        // be closed before the response code is read.
                        os.write( json[0].toString().getBytes( "UTF-8" ) );
                        os.flush();
                        os.close();

                        // Check response
                        int res = connection.getResponseCode();
		                String message = connection.getResponseMessage();

                        Utils.log( "AppInfo", "doInBackground() res = " + res, Log.VERBOSE );
                        Utils.log( "AppInfo", "this is the response code: " + res + " ResponseMessage "+message, Log.VERBOSE );

                        // Only codes above 400 count as failure. For example, 500 returns false,
                        // while 400 or 302 fall through to the success path and return true.
                        if( connection.getResponseCode() > 400 ){
                            Utils.log( "Analytics", "Failed to send report with HTTP error code: " + connection.getResponseCode(), 4 );
                            connection.disconnect();

			                // On failure the runnable runs before the method returns, and the
			                // finally block disconnects again afterwards.
			                if( postExecuteRunnable != null )
				                postExecuteRunnable.run();

                            return false;
                        }
	                    else
	                	    Utils.log("Analytics", "response: " + res, 1);
                    }
                    finally{
                        // Runs on every exit from the inner try, including the early return false
                        // and any exception thrown while writing.
                        connection.disconnect();
                    }

		            // On success the runnable runs after the connection is closed. On an
		            // OutOfMemoryError it never runs.
		            if( postExecuteRunnable != null )
			            postExecuteRunnable.run();

                    return true;
                }
                catch( Exception e ){
                	// Exceptions with a null or empty message are not logged, but the timing is
                	// still recorded and the runnable still runs.
                	String s = e.getMessage();
                	if( s != null && ! s.equals("") )
            			Utils.log("AppInfo", Log.getStackTraceString(e), 4);

	                Utils.logTiming( start, "AppInfo.dumpJSONtoDbaseAsync().THREAD_POOL_EXECUTOR");

	                if( postExecuteRunnable != null )
		                postExecuteRunnable.run();

                	return false;
                }
                catch(OutOfMemoryError e) {
                	Utils.log("AppInfo", "failed to send logs, out of memory occurred!", 4);

	                Utils.logTiming( start, "AppInfo.dumpJSONtoDbaseAsync().THREAD_POOL_EXECUTOR");
                	return false;
                }
            }
	    }.execute(GlideAsyncTask.executor, json );
    }

	/** Build Device Info to JSON */
	public static JSONObject buildDeviceInfo(Context context, JSONObject json) {
		// A null context falls back to the application context. A null json gets a fresh object;
		// otherwise the caller's object is changed in place and returned.
		if (context == null) {
			context = GlideApplication.appContext;
		}

		if (json == null) {
			json = new JSONObject();
		}

		// The user is looked up only when an id already exists, so "glideId" is added only for a
		// signed-in user.
		GlideUser me = null;
		if (!TextUtils.isEmpty(GlideApplication.getMyGlideId(false)))
			me = GlideApplication.getMyUser();

		String appLanguage = Utils.getSystemLanguage();
		int apiLevelNumber = android.os.Build.VERSION.SDK_INT;
		String buildModel = android.os.Build.MODEL;
		String buildManufacturer = android.os.Build.MANUFACTURER;
		String buildBrand = android.os.Build.BRAND;

		// Without a TelephonyManager, the carrier stays empty and isRoaming stays null. org.json's
		// put with a null value removes the key, so "isRoaming" is then left out.
		String carrier = "";
		Boolean isRoaming = null;
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			carrier = telephonyManager.getNetworkOperatorName();
			isRoaming = telephonyManager.isNetworkRoaming();
		}

		String coutryISO = Utils.getCountryIso(context);
		String deviceLang = Utils.getSystemLanguage();

		String buildNumber = null;
		BufferedReader reader = null;
		try {
			// Runs the getprop shell command and keeps only the first line of its output.
			Process process = Runtime.getRuntime().exec("getprop ro.build.display.id");
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 1024);
			buildNumber = reader.readLine();
			reader.close();
		}//End of try {
		catch (IOException e) {
			Utils.log("Utils", "Unable to read sysprop ro.build.display.id\n"
					+ Log.getStackTraceString(e), 4);
			buildNumber = null;
		}
		finally {
			if (null != reader) {
				try {
					reader.close();
				} catch (IOException e) {
					Utils.log("Utils", "Exception while closing InputStream\n"
							+ Log.getStackTraceString(e), 4);
				}
			}//End of if (null!=reader) {
		}//End of finally {

		// An unreadable or empty build id is reported as "Unknown".
		if (buildNumber == null || buildNumber.length() == 0) {
			buildNumber = "Unknown";
		}

		String buildFingerprint = android.os.Build.FINGERPRINT;
		GlideApplication.getInstance();

		/**  - details about the device */
		try {
			// All puts share one try block, so a JSONException stops the later keys and keeps
			// those already written. The version values are fixed literals, not read from the
			// package.
			json.put("platform", "android");
			json.put("appLang", appLanguage);
			json.put("versionName", "Glide.v10.361.303");
			json.put("versionNumber", String.valueOf(10361303));
			json.put("apiLevel", apiLevelNumber);
			json.put("buildModel", buildModel);
			json.put("buildNumber", buildNumber);
			json.put("manufacturer", buildManufacturer);
			json.put("brand", buildBrand);
			json.put("buildFingerprint", buildFingerprint);
			json.put("carrier", carrier);
			json.put("coutryISO", coutryISO);
			json.put("deviceLang", deviceLang);
			json.put("isRoaming", isRoaming);
			json.put("releaseMode", 1);
			json.put("server", Constants.getServerUrl());
			json.put("connectionType", GlideLoggerUtils.getNetworkType(GlideApplication.appContext) );
			if( me != null )
				json.put( "glideId", me.getGlideId() );
		}
		catch( JSONException e ) {
			Utils.log("AppInfo", Log.getStackTraceString(e), 4);
		}

		return json;
	}


	/**
	 * accountManager must be non-null; the result holds only accounts of the "com.google" type.
	 */
	public static Account[] getGoogleAccounts( AccountManager accountManager) {
		return accountManager.getAccountsByType( "com.google" );
	}

	/** Read logs from logcat */
	public static String collectLogs( String stackTrace ) {

   		// The free-memory figure is an estimate in kB: total private dirty minus the dalvik
   		// private dirty. For example, 10000 minus 3000 gives 7000.
   		android.os.Debug.MemoryInfo memInfo = new android.os.Debug.MemoryInfo();
   		android.os.Debug.getMemoryInfo( memInfo );
   		int u = memInfo.getTotalPrivateDirty(); 	// Total private dirty memory in kB.
   		int v = memInfo.dalvikPrivateDirty;		// The private dirty pages used by dalvik.
   		int freeKB = u - v;				// This is an estimate how much memory is free

        int logsSize;

		Utils.log( "AppInfo", "total memory = " + u + ", free memory =" + freeKB, Log.DEBUG );

		// Line count tiers: below 400 kB gives 50 lines. In dev mode, above 8000 gives 6000, above
		// 6000 gives 4000, and anything else gives 2000. Outside dev mode it is always 2000. For
		// example, 7000 kB in dev mode gives 4000.
		if( freeKB < 400 ){
			logsSize = 50;
		}
		else if( GlideDevUtils.isDevModeEnabled() ){
			if( freeKB > 8000 )
				logsSize = 6000;
			else if( freeKB > 6000 )
				logsSize = 4000;
			else
				logsSize = 2000;
		}
		else
			logsSize = 2000;

        StringBuilder sb = AppInfo.readLogcat(logsSize);

        // A null or empty read is retried once with 10 lines. If that also fails, the method
        // returns an empty string, and the stack trace is not included either.
        if( sb == null || sb.length() == 0 ) {
            Utils.log("AppInfo", "failed to read logs, logs size = " + logsSize, Log.VERBOSE);
            sb = AppInfo.readLogcat(10);
        }

        String finalHtml = "";
        if( sb != null && sb.length() > 0 ) {
        	try{
		        // The stack trace follows the log lines after a newline, so the server gets logs
		        // and trace as one text.
		        finalHtml = sb.append("\n" + stackTrace).toString();
        	}
        	catch(OutOfMemoryError e) {
        		Utils.log("AppInfo", "failed to generate logs as string, out of memory occurred!", Log.DEBUG);
        		// If building the string runs out of memory, a short marker plus the stack trace
        		// replaces the logs.
        		finalHtml = "Failed getting logs...\n" + stackTrace;
        	}
        }
        else{
            finalHtml = "" ;
        }

	    return finalHtml;
	}


	/**
	 * Return true if this class is invoked first time ever
	 */
    public static boolean isFirstRun() {
    	// A cached value from an earlier call in this process is returned as is, without touching
    	// the preferences.
    	if( GlideApplication.launchFlags.get("didInstallFresh") != null){
    		Utils.log("AppInfo", "isFirstRunEver==" + GlideApplication.launchFlags.get("didInstallFresh"), Log.VERBOSE);
        	return GlideApplication.launchFlags.get("didInstallFresh");
    	}//End of if( GlideApplication.launchFlags.get("didInstallFresh") != null){
    	boolean isFirstRun = false;

        // Locks on the interned string literal, the same monitor isFirstRunThisVersion uses.
        // notifyAll at the end wakes any thread waiting on that literal.
        synchronized( "GlideAppInfo" ){
            try{
                SharedPreferences prefs = GlideApplication.appContext.getSharedPreferences("GlideAppInfo", Context.MODE_PRIVATE );
                // Counts as a first run only when both keys are true, and a missing key counts as
                // true. On a fresh install both are missing, so the method returns true and then
                // writes false to both.
                isFirstRun = prefs.getBoolean( "isFirstRun", true );
                if( isFirstRun ){
                	isFirstRun = prefs.getBoolean( "doIshowInviteDialog", true );

                }

                if( isFirstRun ){
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean("isFirstRun", false);
                    editor.putBoolean("doIshowInviteDialog", false);
     
                    // commit writes synchronously, so the cleared flags are on disk before the
                    // method returns.
                    editor.commit();
                }                
            }
            catch( Exception e ){
                // On an exception, the value reached so far is kept and still cached below.
                Utils.log("AppInfo", Log.getStackTraceString(e), 4);
            }

            "GlideAppInfo".notifyAll();
        }

        // Caching keeps the answer stable for the rest of the process, even though the preferences
        // now say false.
        GlideApplication.launchFlags.put("didInstallFresh", isFirstRun);
        Utils.log("AppInfo", "isFirstRunEver==" + isFirstRun, Log.VERBOSE);
        return isFirstRun;
    }

    /**
     * Returns true if this is the first time the app run for this version
     * @return boolean
     */
    public static boolean isFirstRunThisVersion() {
    	// Cached under "didUpgrade" in the same way isFirstRun uses "didInstallFresh".
    	if( GlideApplication.launchFlags.get("didUpgrade") != null){
    		Utils.log("AppInfo", "cache isFirstRunThisVersion==" + GlideApplication.launchFlags.get("didUpgrade"), Log.VERBOSE);
    		return GlideApplication.launchFlags.get("didUpgrade");
    	}
    	boolean isFirstRunThisVersion = true;
        synchronized("GlideAppInfo"){
            try{
                SharedPreferences prefs = GlideApplication.appContext.getSharedPreferences("GlideAppInfo", Context.MODE_PRIVATE);
                // The stored value is compared, ignoring case, with the fixed code 10361303. Any
                // mismatch, including no stored value, stores the current code through apply and
                // returns true.
                previousVersion = prefs.getString("FirstRunThisVersion", "");
                Utils.getVersionCode();
                int currVerCode = 10361303;
                if (previousVersion.equalsIgnoreCase(String.valueOf(currVerCode)) == false) {
                	prefs.edit().putString("FirstRunThisVersion", String.valueOf(currVerCode)).apply();
                	Utils.log("AppInfo", "This is a new version :) ...old: " + previousVersion + " new: "
                			+ String.valueOf(currVerCode), 4);
                }//End of if (previousVersion.equalsIgnoreCase(String.valueOf(currVerCode)) == false) {
                else{
                	isFirstRunThisVersion = false;
                }
            } catch (Exception e) {
            	 Utils.log("AppInfo", "Tried detecting a new version but we failed :(", 4);
                 Utils.log("AppInfo", Log.getStackTraceString(e), 4);
            }
            "GlideAppInfo".notifyAll();
        }//End of synchronized( "GlideAppInfo" ){

        GlideApplication.launchFlags.put("didUpgrade", isFirstRunThisVersion);
        Utils.log("AppInfo", "isFirstRunThisVersion==" + isFirstRunThisVersion, Log.VERBOSE);

        // Save the date this version was first run
        if( isFirstRunThisVersion )
        	SharedPrefsManager.getInstance().setAppUserRunTheVersionFirstTimeDate(SystemInfo.getCurrentDate());

        return isFirstRunThisVersion;
    }

    /**
     * Read log file
     *
     * Handle OutOfMemoryError
     *
     * @param numLines Approximate number of lines to read.
     *
     * @return the collected log lines, or null if they could not be read
     */
    private static StringBuilder readLogcat( int numLines ){

        BufferedReader reader = null;
        StringBuilder sb = null;

        try {
        	// Reserves room for about 100 characters per line, for example 200000 for 2000 lines.
        	// The allocation sits inside the try so that an OutOfMemoryError is caught.
        	sb = new StringBuilder( numLines * 100 );

            // logcat with -t prints the last N lines and exits, so the read loop ends when the
            // process output ends.
            Process process = Runtime.getRuntime().exec("logcat -t " + numLines + " -v threadtime");
            reader = new BufferedReader( new InputStreamReader( process.getInputStream() ) );

            String line;

            while ((line = reader.readLine()) != null) {
                // Skip noisy tags
                if( line.startsWith("APACHE", 2) ) continue;
                // Tags are matched starting at the third character of each line; the matching
                // lines are dropped.
                if( line.startsWith("GAV2", 2) ) continue;
                if( line.startsWith("BitmapLru", 2) ) continue;
                if( line.startsWith("Adreno200-ES20", 2) ) continue;

                sb.append(line + "\n");
            }

            Utils.log("AppInfo", "Logger got " + sb.length() + " characters", Log.VERBOSE);

            return sb;
        }
        catch( IOException e ){}
        catch(OutOfMemoryError e) {
        	Utils.log("AppInfo", "failed to read logs from buffer, out of memory occurred!", Log.DEBUG);
        }
        finally {
        	try {
        		if( reader != null ) reader.close();
            } 
            catch (Exception e) {
            	e.printStackTrace();
            }
        }
        // Reached after an IOException or an OutOfMemoryError; callers treat null as a failed
        // read.
        return null;
    }


    /** Report device info to the server without any logs */
    public static void reportDevInfo( Context context, final String info, final Runnable postExecutionRunnable, String metaData) {
    	// No need to send logs when trying to report Device Info
    	reportDevInfoWithLogs(context, info, false, postExecutionRunnable, metaData) ;
    }
    
    /**
     * Report device info to the server
     * @param info
     * @param sendLogs
     */
    public static void reportDevInfoWithLogs( Context context, final String info, boolean sendLogs, final Runnable postExecutionRunnable, String metaData) {
        // Returns silently when reporting is disabled, and the runnable is not run in that case.
        if(! isReportingEnabled() ) return;
        JSONObject obj = new JSONObject();
        Utils.log("AppInfo", "reportDevInfo: " + info + " (sendLogs = " + sendLogs + ")", Log.DEBUG );

        try {
            obj.put("release", "production");
            // The "Dev Info: " prefix ends up in the report text and, when logs are sent, after
            // the log lines.
            obj.put("stackTrace", "Dev Info: " + info);
            obj.put("isReport", true);
            obj.put("isFC", true);

            // metaData is added only when it is non-empty.
            if( ! TextUtils.isEmpty(metaData) )
                obj.put("metaData", metaData);

            sendReport(context, obj, sendLogs, postExecutionRunnable);
        }
        catch (Exception e) {
            // If the put or sendReport throws, the error is only logged and the runnable does not
            // run.
            Utils.log("AppInfo", Log.getStackTraceString(e), 4);
        }
    }

    public static void reportCrash( Context context, final String stackTrace, final Runnable postExecutionRunnable ) {

        // The runnable is called here without a null check, so callers must pass a non-null
        // runnable.
        if(! isReportingEnabled() ){
            postExecutionRunnable.run();
            return;
        }

        Utils.log("AppInfo", "reportFC: " + stackTrace, Log.DEBUG );

        // When crash logging is enabled, the trace is also sent through GlideLogger, in addition
        // to the server report.
        if( SystemInfo.isCrashLoggingEnabled() )
            GlideLogger.getInstance().logInviteAnalytics( 1002 , stackTrace, null, null);

        JSONObject obj = new JSONObject();
        try {
            obj.put("stackTrace", stackTrace);
            obj.put("isReport", true);
            obj.put("isFC", true);

            // Crash reports always include logs.
            sendReport(context, obj, true, postExecutionRunnable);
        }
        catch (Exception e) {
            Utils.log("AppInfo", Log.getStackTraceString(e), 4);
        }
    }

}
