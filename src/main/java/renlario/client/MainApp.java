/*
 * An Application subclass that acts as a process-wide singleton and runs one background thread
 * working through a queue of HTTP requests. initFlixMainApp must run before requests are queued:
 * it sets instance, initializes settings and the device id, and creates the transport, queue and
 * id map before starting the worker. Requests enter through enqueueRequest or addRequest. The
 * worker polls them, executes each through the transport, and counts failures in method until it
 * passes maxRetries. Not-yet-due requests are put back in the queue, and the listener is called
 * unless the request was marked isRetry by cancelAll or removeRequest. A lifecycle tracker counts
 * started activities to start SDK services on entering the foreground and stop them on leaving it.
 */
package renlario.client;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;

import renlario.client.application.AnalyticsManager;
import renlario.client.application.AppSettings;
import renlario.client.application.Utils;
import renlario.client.commmanager.HttpProvider;
import renlario.client.commmanager.Request;
import renlario.client.commmanager.ResponseListener;
import renlario.client.commmanager.Transport;

import java.util.Hashtable;
import java.util.Queue;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;

public class MainApp extends Application {
	/**
	 * Singleton instance
	 */
	public static MainApp instance;
	/**
	 * Guards the double-checked initialization in initFlixMainApp.
	 */
	private static final Object initLock = new Object();

	/**
	 * Worker loop flag, set in initFlixMainApp and cleared in onTerminate.
	 */
	private boolean workerRunning = false;
	/**
	 * A request keeps being attempted while its method counter is at or below this.
	 */
	private int maxRetries = 1;

	public ConnectivityManager connectivityManager;

	/**
	 * Static counter changed by ActivityLifecycleTracker. A positive value means at least one
	 * activity is started.
	 */
	private static int activeActivityCount;

	private Thread workerThread = null;

	private Queue<Request> requestQueue;
	/**
	 * Set by the worker for each polled request and read by cancelAll and removeRequest on other
	 * threads, hence volatile.
	 */
	private volatile Request currentRequest;
    private Transport requestHandler;

	/**
	 * Consulted by enqueueRequest so it does not hand out an id that is already in this map.
	 */
	private Hashtable<Integer, Request> pendingRequests;

	private ActivityLifecycleTracker lifecycleTracker = null;

	/**
	 * In case another module or bundle needs to check if this has been
	 * initialized
	 * 
	 * @return true if we have an instance, false otherwise
	 */
	public static boolean isInitialized() {
		return instance != null;
	}

	/**
	 * We don't have an Android Context passed to our instance so we use our own
	 * common one
	 * 
	 * @return Application Context
	 */
	public static Context getAppContext() {
		// Only valid after initFlixMainApp, since instance is set nowhere else.
		return instance.getApplicationContext();
	}

	public static boolean isInForeground() {
		return activeActivityCount > 0;
	}

	/**
	 * Initialize the actual app
	 */
	public void initFlixMainApp() {
		// The outer check skips the lock once initialized, and the inner check lets only the first
		// caller under the lock initialize.
		if (instance == null) {
			synchronized (initLock) {
				if (instance == null) {
					instance = this;
					AppSettings.getInstance().initialize(this);

					connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

					// A device id is generated only when settings hold none, so a stored id
					// persists.
					if (TextUtils.isEmpty(AppSettings.getInstance().getDeviceId())) {
						AppSettings.getInstance().setDeviceId(Utils.getDeviceId(this));
					}

					requestHandler = new HttpProvider();
					requestQueue = new LinkedBlockingQueue<Request>();
					pendingRequests = new Hashtable<Integer, Request>();
					workerRunning = true;

					// The worker starts only after the queue and transport it uses have been
					// created.
					workerThread = new Thread(workerLoop, "FlixHTTPQThread");
					workerThread.start();

					// the upload queue is read back and follows the network from now on
					AnalyticsManager.getInstance().registerConnectivityListener(this);
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		lifecycleTracker = new ActivityLifecycleTracker();
		registerActivityLifecycleCallbacks(lifecycleTracker);
	}

	@Override
	public void onTerminate() {
		workerRunning = false;
		AppSettings.getInstance().saveAllSettings(true);
		super.onTerminate();
	}

	public boolean isNetworkConnected() {
		NetworkInfo ni = connectivityManager.getActiveNetworkInfo();
		return ni != null && ni.getState() == NetworkInfo.State.CONNECTED;
	}

	/**
	 * The request in flight is not interrupted. Marking it isRetry only suppresses its listener
	 * callback, while requests still queued are dropped.
	 */
	public void cancelAll() {
		if (currentRequest != null) {
			currentRequest.isRetry = true;
		}
		synchronized (requestQueue) {
			requestQueue.clear();
		}
	}

	public int enqueueRequest(int requestPriority, String requestUrl, Object requestData,
							  ResponseListener listener, Intent parentIntent) {

		int requestId;
		// Random ids are redrawn while they collide with the map or equal -1, so -1 is never
		// returned.
		Random rnd = new Random();
		do {
			requestId = rnd.nextInt();
		}
		while (pendingRequests.containsKey(requestId) || requestId == -1);

		Request req = new Request();
		req.url = requestUrl;
		req.postData = requestData;
		req.intent = parentIntent;
		req.priority = requestPriority;
		req.listener = listener;
		req.requestId = requestId;
		req.tag = AnalyticsManager.getInstance().getUploadingSessionId();

		// An invalid request throws before anything is queued.
		if (!req.isValid()) {
			throw new IllegalArgumentException("Invalid request (probably missing url).");
		}

		// LinkedBlockingQueue is thread-safe, so callers need no lock to add.
		requestQueue.add(req);

		return requestId;
	}

	/**
	 * Keeps the request's existing id. The worker also uses this to put back requests that are not
	 * yet due.
	 */
	public int addRequest(Request req) {
		if (!req.isValid()) {
			throw new IllegalArgumentException("Invalid request (probably missing url).");
		}
		requestQueue.add(req);
		return req.requestId;
	}

	public Request removeRequest(int requestId) {

		// First see if it's the one we're already making
		if (currentRequest != null && currentRequest.requestId == requestId) {
			currentRequest.isRetry = true;
			return currentRequest;
		}

		// If not, find it in the queue
		synchronized (requestQueue) {
			// Returning right after the removal ends the iteration, and the queue lock keeps
			// cancelAll from clearing the queue during the search.
			for (Request r : requestQueue) {
				if (r.requestId == requestId) {
					requestQueue.remove(r);
					return r;
				}
			}
		}

		// Couldn't find it
		return null;
	}
	public static class ActivityLifecycleTracker implements ActivityLifecycleCallbacks {
		public void onActivityCreated (Activity activity, Bundle savedInstanceState) {

		}


		public void onActivityDestroyed (Activity activity) {

		}


		public void onActivityPaused (Activity activity) {

		}


		public void onActivityResumed (Activity activity) {

		}

		/**
		 * Only the transition from zero to one started activity runs the setup below.
		 */
		public void onActivityStarted(Activity activity) {
			++activeActivityCount;

			if (activeActivityCount == 1) {
				RenlarioSDK fsdk = RenlarioSDK.getInstance();

				// Job 4312 is cancelled whenever the app comes to the foreground.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					((JobScheduler) fsdk.context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).cancel(4312);
				}

				// From Android M on, services start only if notification 1212 is still active.
				// Below M they always start.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					// Only start the services when notification 1212 is still showing
					boolean notificationShown = false;
					StatusBarNotification[] activeNotifications = ((NotificationManager) fsdk.context
							.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications();
					for (StatusBarNotification notification : activeNotifications) {
						if (notification.getId() == 1212) {
							notificationShown = true;
							break;
						}
					}
					if (notificationShown) {
						fsdk.startServices();
					}
				} else {
					fsdk.startServices();
				}

				// Uses instance, so initFlixMainApp must have run before an activity starts.
				if (instance.isNetworkConnected()) {
					AnalyticsManager.getInstance().scheduleSessionCheck();
				}
			}
		}

		public void onActivityStopped (Activity activity) {
			// When the last started activity stops, the SDK services are stopped.
			--activeActivityCount;
			if (activeActivityCount == 0) {
				RenlarioSDK fsdk = RenlarioSDK.getInstance();
				fsdk.stopServices();
			}
		}


		public void onActivitySaveInstanceState (Activity activity, Bundle outState) {

		}
	}

	// Queue worker
	private Runnable workerLoop = new Runnable() {
		public void run() {
			while (workerRunning) {
				currentRequest = requestQueue.poll();
				if (currentRequest != null) {
					// Check if we're waiting to retry
					if (currentRequest.retryAfter < SystemClock.elapsedRealtime()) {
						// Each failed attempt raises method by one. With maxRetries 1, a request
						// starting at method 0 gets two attempts.
						while (!currentRequest.success && currentRequest.method <= maxRetries && workerRunning) {
							requestHandler.execute(currentRequest);

							// Increment retry info
							if (!currentRequest.success) {
								currentRequest.method++;
							}

							// Check if it's exhausted all options
							if (currentRequest.method > maxRetries) {
								// Marks the request as exhausted, so any later check of retryAfter
								// sees it as due rather than waiting.
								currentRequest.retryAfter = -1;
								break;
							}

							// Or if it's waiting to retry
							if (currentRequest.retryAfter > 0) {
								break;
							}
						}

						// Report result to the task that created the request
						if (!currentRequest.isRetry && currentRequest.listener != null) {
							currentRequest.listener.onResponseCompleted(currentRequest.priority, currentRequest.requestId, currentRequest);
						}
					} else {
						// A request that is not yet due goes to the back of the queue. The 1 s
						// pause applies only when it is alone, so it is not re-polled in a tight
						// loop.
						addRequest(currentRequest);
						if (requestQueue.size() <= 1) {
							try {
								Thread.sleep(1000);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					// Sleep for 100ms
					try {
						// Idle wait while the queue is empty.
						Thread.sleep(100);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	};


}
