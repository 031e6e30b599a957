package com.ixbeto.glideapp.Utils;

import android.os.AsyncTask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * AsyncTask with the app's named executors. A task either overrides the AsyncTask hooks
 * (doInBackground, onPostExecute, onCancelled) or their plain counterparts runInBackground,
 * onResult and onCancelledTask.
 */
public abstract class GlideAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

    public static final Executor THREAD_POOL_EXECUTOR = AsyncTask.THREAD_POOL_EXECUTOR;
    public static final Executor SERIAL_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;
    public static final Executor DEFAULT_EXECUTOR = AsyncTask.SERIAL_EXECUTOR;
    /** One search at a time, in the order they were asked for. */
    public static final Executor SEARCH_EXECUTOR = Executors.newSingleThreadExecutor();
    /** Address-book reads, one at a time. */
    public static final Executor CONTACTS_EXECUTOR = Executors.newSingleThreadExecutor();
    /** General background work; AppIndexService reads its queue length. */
    public static final Executor executor = new ThreadPoolExecutor(2, 4, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());

    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Executor exec, Params... params) {
        return executeOnExecutor(exec, params);
    }

    @Override
    protected Result doInBackground(Params... params) {
        return runInBackground(params);
    }

    protected Result runInBackground(Params... params) {
        return null;
    }

    @Override
    protected void onPostExecute(Result result) {
        onResult(result);
    }

    protected void onResult(Result result) {
    }

    @Override
    protected void onCancelled() {
        onCancelledTask();
    }

    protected void onCancelledTask() {
    }
}
