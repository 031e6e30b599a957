package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

/**
 * Stand-in for Play services' Wearable Data Layer (see DataLayer): the app's service that the data layer hands
 * messages and data events to when no live listener takes them. DataLayer starts it with the event in the intent;
 * the callbacks run on the service's own background thread, one at a time, as on a device.
 */
public abstract class WearableListenerService extends Service {
    private HandlerThread thread;
    private Handler handler;

    @Override
    public void onCreate() {
        super.onCreate();
        thread = new HandlerThread("WearableListenerService");
        thread.start();
        handler = new Handler(thread.getLooper());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && DataLayer.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
            MessageEvent event = DataLayer.message(intent);
            handler.post(() -> onMessageReceived(event));
        } else if (intent != null && DataLayer.ACTION_DATA_CHANGED.equals(intent.getAction())) {
            DataEventBuffer events = DataLayer.events(intent);
            handler.post(() -> onDataChanged(events));
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        thread.quitSafely();
        super.onDestroy();
    }

    public void onMessageReceived(MessageEvent messageEvent) {
    }

    public void onDataChanged(DataEventBuffer dataEvents) {
    }
}
