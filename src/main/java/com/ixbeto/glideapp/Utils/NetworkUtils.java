/*
 * Turns network failures and gzip bodies into readable text, and lets a caller block on a Volley
 * request through a Future. describeVolleyError and ungzip are standalone static helpers.
 * GlideFutureResponse is handed to a request as both its success listener and its error listener.
 * A caller thread then blocks in get() until one of the two callbacks fires. All three of that
 * class's state fields are guarded by the instance's own monitor, so callbacks and waiters
 * synchronize on the same object.
 */
package com.ixbeto.glideapp.Utils;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ixbeto.security.Tardis;

import app.log.StringHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.zip.GZIPInputStream;

public class NetworkUtils
{

    /**
     * Builds one lowercase string from the status code, the response body decoded as UTF-8, and
     * the stack trace. A null error yields a fixed message instead of throwing. When a body is
     * present, the status code appears twice, once before the body and once after it.
     */
    public static String describeVolleyError(VolleyError error)
    {
        if (error == null)
        {
            return "Volley Error was null";
        }

        final StringBuilder dataDump = new StringBuilder(100);
        if (error.networkResponse != null)
        {
            dataDump.append(StringHelper.startBuilder("statusCode: [").append(error.networkResponse.statusCode).append("], ").toString());
        }
        if (error.networkResponse != null && error.networkResponse.data != null)
        {
            try
            {
                dataDump.append(new String(error.networkResponse.data, "UTF-8"));
            } catch (UnsupportedEncodingException ignored)
            {
                dataDump.append("Error Occured parsing the server response...\n");
            }

            dataDump.append(StringHelper.startBuilder(" ,statusCode = ").append(error.networkResponse.statusCode).toString());
        }
        // The exception chain comes from Log.getStackTraceString. Lowercasing under Locale.US
        // keeps the result the same whatever the device locale is.
        dataDump.append("\n").append(Log.getStackTraceString(error));
        return dataDump.toString().toLowerCase(Locale.US);
    }

    /**
     * Inflates a gzip byte array and decodes it as UTF-8 text, copying 1024-char chunks into a
     * StringWriter. Any IOException, including input that is not gzip data, is logged as a warning
     * and produces null, so callers must handle a null return.
     */
    public static String ungzip(byte[] contentBytes)
    {
        try
        {
            final GZIPInputStream gis = new GZIPInputStream(new ByteArrayInputStream(contentBytes));
            InputStreamReader reader = null;
            StringWriter writer = null;
            try
            {
                reader = new InputStreamReader(gis, "UTF-8");
                writer = new StringWriter();

                char[] chars = new char[1024];
                int len = 0;
                // read returns -1 at end of stream, which ends the copy loop.
                while ((len = reader.read(chars)) > 0)
                {
                    writer.write(chars, 0, len);
                }
                reader.close();
                writer.close();
                return writer.toString();
            } finally
            {
                // The finally block closes whatever was opened if an exception interrupted the
                // copy. Closing the InputStreamReader also closes the gzip stream beneath it.
                if (reader != null)
                {
                    reader.close();
                }
                if (writer != null)
                {
                    writer.close();
                }
            }

        } catch (IOException e)
        {
            StringHelper.logIoError(e, StringHelper.startBuilder("unGzip() "), "NetworkUtils", Log.WARN);
            return null;
        }
    }

    /**
     * Adapts a single Volley request to Future: pass the same instance as the request's Listener
     * and ErrorListener, then call get. A callback sets done or error, and notifyAll wakes every
     * waiter. cancel and isCancelled always return false, so a waiter can only be released by a
     * callback or a timeout.
     */
    public static class GlideFutureResponse<T> implements Future<T>, Response.Listener<T>, Response.ErrorListener
    {
        /**
         * done marks a successful response. A failure is recorded in error instead, and isDone
         * counts either as completion.
         */
        private boolean done = false;
        private T response = null;
        private VolleyError error = null;

        private GlideFutureResponse()
        {
        }

        /**
         * A null timeout waits with no limit, and a positive timeout waits up to that many
         * milliseconds. Zero or a negative timeout does not wait, so it throws TimeoutException at
         * once unless a result is already in. An error wins over a response, and error is checked
         * both before and after the wait.
         */
        private synchronized T waitForResult(Long timeoutMsec) throws InterruptedException, ExecutionException, TimeoutException
        {
            if (error != null)
            {
                throw new ExecutionException(error);
            }
            if (done)
            {
                return response;
            }
            if (timeoutMsec == null)
            {
                // wait releases this object's monitor while blocked, which is what lets the
                // synchronized callbacks run and store a result.
                wait(0);
            } else if (timeoutMsec > 0)
            {
                wait(timeoutMsec);
            }
            if (error != null)
            {
                throw new ExecutionException(error);
            }
            if (!done)
            {
                throw new TimeoutException();
            }
            return response;
        }

        /**
         * The constructor is private, so instances come only from this factory, and the caller's
         * type fixes E by inference.
         */
        public static <E> GlideFutureResponse<E> create()
        {
            return new GlideFutureResponse<E>();
        }

        @Override
        public synchronized boolean cancel(boolean mayInterruptIfRunning)
        {
            return false;
        }

        @Override
        public synchronized void onResponse(T response)
        {
            this.done = true;
            this.response = response;
            notifyAll();
        }

        /**
         * Stores the error before waking waiters. An AuthFailureError also triggers Tardis's
         * auth-failure hook, on the callback's thread and while this lock is held.
         */
        @Override
        public synchronized void onErrorResponse(VolleyError error)
        {
            this.error = error;
            if (error instanceof AuthFailureError)
            {
                Tardis.getInstance().onAuthFailure();
            }
            notifyAll();
        }

        /**
         * Returns the recorded failure, or null while the request is pending or after a success.
         */
        public VolleyError getError()
        {
            return error;
        }

        /**
         * Waits with no limit. In this mode waitForResult only throws TimeoutException if a wait
         * ends without a result, and that case is rethrown as AssertionError.
         */
        @Override
        public T get() throws InterruptedException, ExecutionException
        {
            try
            {
                return waitForResult(null);
            } catch (TimeoutException e)
            {
                throw new AssertionError(e);
            }
        }

        @Override
        public boolean isCancelled()
        {
            return false;
        }

        @Override
        public synchronized boolean isDone()
        {
            return done || (error != null) || isCancelled();
        }

        /**
         * The timeout is converted to milliseconds, and convert truncates. Example: 500
         * microseconds becomes 0 ms, which means no wait at all.
         */
        @Override
        public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException
        {
            return waitForResult(TimeUnit.MILLISECONDS.convert(timeout, unit));
        }
    }
}
