/*
 * Mutable record of one HTTP call: the caller fills url, postData and routing fields, and a
 * Transport writes success, result, errorMessage and retryAfter back into the same object.
 * Equality compares url, postData, intent, id, cancel flag, priority, method and tag, but not the
 * outcome.
 */
package renlario.client.commmanager;

import android.content.Intent;
import android.os.SystemClock;

public class Request
{
	public int requestId;
	public ResponseListener listener;
	public String url;
	public boolean success;
	public boolean isCanceled;
	public boolean isRetry;
	/**
	 * Stays -1 until a failing response sets it to an elapsedRealtime deadline.
	 */
	public long retryAfter = -1;
	public long timestamp;
	
	public Intent intent;
	public Object postData; //if null is get operation else is post
	public Object result; //success - response body | http error - status code
	public String errorMessage;
	
	public String tag;
	
	public int priority;
	
	public int method;
	
	public Request()
	{
		// Uses the boot-relative clock, the same clock retryAfter deadlines use.
		timestamp = SystemClock.elapsedRealtime();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof Request))
			return false;

		Request r = (Request)o;
		
		if (this.postData == null)
			return this.isValid() == r.isValid() && eq(this.url, r.url) && r.postData == null && this.intent.equals(r.intent) && this.requestId == r.requestId && this.isCanceled == r.isCanceled && this.priority == r.priority && this.method == r.method && eq(this.tag, r.tag);
		
		return this.isValid() == r.isValid() && eq(this.url, r.url) && this.postData.equals(r.postData) && this.intent.equals(r.intent) && this.requestId == r.requestId && this.isCanceled == r.isCanceled && this.priority == r.priority && this.method == r.method && eq(this.tag, r.tag);
	}
	
	private static boolean eq(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
	
	@Override
	public int hashCode()
	{
		if (!isValid())
			return 0;
		
		return url.hashCode() * (int)timestamp;
	}
	
	@Override
	public String toString()
	{
		if (!isValid())
			return "[" + requestId + "] : Invalidated request";
		else
			return "[" + requestId + "] : Request (" + url + ") completed : " + false;
	}
	
	/**
	 * A request with no url counts as invalidated: hashCode returns 0 and toString reports it as
	 * such.
	 */
	public boolean isValid()
	{
		return url != null;
	}
}
