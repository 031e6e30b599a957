/*
 * Lists the user's threads on the watch and opens ThreadActivity for the one that is tapped. The
 * list and a status line live in a layout that WatchViewStub inflates later. So the views are
 * looked up in the inflation callback, while the thread list, adapter and signed-in flag are
 * prepared earlier in onCreate. While started, it listens to AppSettings for thread and sign-in
 * changes, and onStart catches up on changes made while it was stopped. It also records the
 * window's round shape and bottom inset in AppSettings for other screens.
 */
package com.ixbeto.glideapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import androidx.core.app.NotificationManagerCompat;
import android.support.wearable.view.WatchViewStub;
import android.support.wearable.view.WearableListView;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbeto.glideapp.model.AppSettings;
import com.ixbeto.glideapp.model.ThumbnailListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.util.ArrayList;
import java.util.List;

import com.ixbeto.common.GlideThread;

public class ThreadListActivity extends Activity implements
        WearableListView.ClickListener,
        ThumbnailListener,
        View.OnApplyWindowInsetsListener {

    public static final String TAG = ThreadListActivity.class.getSimpleName();

    List<GlideThread> threadList = null;
    /**
     * Set only in onCreate. onStart reloads the list whenever the model's timestamp differs from
     * this value.
     */
    long threadsSyncTimestamp = 0;
    boolean isSignedIn = false;
    ThreadListAdapter threadAdapter = null;
    TextView statusView = null;

    private WatchViewStub watchViewStub = null;
    private WearableListView listView = null;

    /**
     * On any result other than success, it shows a status message. It then either shows the
     * library's resolution dialog with request code 1984 or, when the user can't resolve the error
     * or the dialog isn't shown, a toast with the error text.
     */
    final void checkPlayServices() {
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (code != ConnectionResult.SUCCESS) {
            statusView.setText("Please update Google Play services");
            if (GoogleApiAvailability.getInstance().isUserResolvableError(code)
                    && GoogleApiAvailability.getInstance().showErrorDialogFragment(this, code, 1984)) {
                Log.w(TAG, "checkPlayServicesAvailability() - Showing error dialog, hopefully the user can resolve the issue...");
            } else {
                String errorMsg = GoogleApiAvailability.getInstance().getErrorString(code);
                Log.e(TAG, "checkPlayServicesAvailability() - unresolvable error? " + errorMsg);
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onUserSignedIn() {
        Log.v(TAG, "onUserSignedIn()");
        // The flag is set before the UI update so that onThreadListUpdated and the inflation
        // callback also show the signed-in text.
        isSignedIn = true;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                statusView.setText(getResources().getString(R.string.signed_in));
            }
        });
    }

    @Override
    public void onClick(WearableListView.ViewHolder viewHolder) {
        // The cast expects each row's tag to be the thread id as a String.
        final String threadId = (String) viewHolder.itemView.getTag();
        Intent intent = new Intent(this, ThreadActivity.class);
        // If a ThreadActivity is already in the task, the activities above it are closed instead
        // of another copy being stacked on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("THREAD_ID", threadId);
        startActivity(intent);
    }

    @Override
    public void onThreadListUpdated() {
        Log.v(TAG, "onThreadListUpdated()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The same list object is refilled and then wrapped in a new adapter. listView is
                // null until the stub inflates, and at that point the inflation callback attaches
                // the current adapter.
                threadList.clear();
                threadList.addAll(AppSettings.getInstance().getThreads());
                threadAdapter = new ThreadListAdapter(getApplicationContext(), threadList);
                if (listView != null) {
                    listView.setAdapter(threadAdapter);
                }
                if (isSignedIn) {
                    statusView.setText(getResources().getString(R.string.signed_in));
                }
            }
        });
    }

    @Override
    public void onTopEmptyRegionClick() {
    }

    @Override
    public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
        // setup watch view stub:
        watchViewStub.onApplyWindowInsets(insets);

        // Saved for other screens. ThreadActivity, for example, uses the bottom inset as its list
        // padding.
        AppSettings.getInstance().setRound(insets.isRound());
        AppSettings.getInstance().setBottomInset(insets.getSystemWindowInsetBottom());

        return insets;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wear_activity_thread_list);
        watchViewStub = (WatchViewStub) findViewById(R.id.watch_view_stub);
        watchViewStub.setOnApplyWindowInsetsListener(this);

        // Copied so that clearing and refilling in onThreadListUpdated does not touch the model's
        // own list.
        threadList = new ArrayList<>(AppSettings.getInstance().getThreads());
        threadsSyncTimestamp = AppSettings.getInstance().getThreadsSyncTimestamp();

        isSignedIn = AppSettings.getInstance().isSignedIn();

        threadAdapter = new ThreadListAdapter(getApplicationContext(), threadList);

        // statusView and listView are null until this callback runs.
        watchViewStub.setOnLayoutInflatedListener(new WatchViewStub.OnLayoutInflatedListener() {
            @Override
            public void onLayoutInflated(WatchViewStub stub) {
                statusView = (TextView) stub.findViewById(R.id.status_text);
                if (isSignedIn) {
                    statusView.setText(getResources().getString(R.string.signed_in));
                }
                listView = (WearableListView) stub.findViewById(R.id.wearable_list);
                listView.setAdapter(threadAdapter);
                listView.setClickListener(ThreadListActivity.this);
            }
        });

    }

    @Override
    protected void onStart() {
        Log.v(TAG, "onStart()");
        super.onStart();
        AppSettings.getInstance().addListener(this);

        // Catches up on a thread sync or a sign-in that happened while the listener was removed.
        if (threadsSyncTimestamp != AppSettings.getInstance().getThreadsSyncTimestamp()) {
            Log.v(TAG, "mThreadsSyncTimestamp != Model.getInstance().getThreadsSyncTimestamp(), updating threads (changed while we slept...)");
            onThreadListUpdated();
        }

        if (AppSettings.getInstance().isSignedIn() && !isSignedIn) {
            Log.v(TAG, "Model.getInstance().isSignedIn() && !mIsSignedIn, updating signed-in text (changed while we slept...)");
            onUserSignedIn();
        }

        AppSettings.getInstance().refresh();

        // Opening the list clears every notification this app has posted.
        NotificationManagerCompat.from(this).cancelAll();
    }

    @Override
    protected void onStop() {
        Log.v(TAG, "onStop()");
        super.onStop();
        AppSettings.getInstance().removeListener(this);
    }
}
