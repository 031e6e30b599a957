/*
 * Runs Request objects over HTTP and records the outcome on the request itself. GETs go through a
 * pooled Apache client, and POSTs go through HttpsURLConnection with redirects followed by hand.
 * Both paths first rewrite the URL through redirectCache, which only the POST redirect loop fills,
 * from 301 and 308 responses, so a permanent move seen on a POST also sends later GETs to the new
 * URL. On a failing status the request gets the status code as its result and a retry deadline
 * from parseRetryAfter. Exceptions become a failed request with a message rather than propagating.
 */
package renlario.client.commmanager;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpProvider implements Transport
{
	/**
	 * Cap on hops, both when walking redirectCache chains and when following live redirect
	 * responses; it also ends a cache cycle such as A to B to A.
	 */
	private final static int MAX_REDIRECTS = 20;
	/**
	 * Retry delays in milliseconds: the fallback when no usable Retry-After is present, and the
	 * ceiling applied to any parsed value.
	 */
	private final static int HEADER_RETRY_AFTER_DEFAULT = 1500;
	private final static int HEADER_RETRY_AFTER_MAX = 5000;
	
	private DefaultHttpClient client = null;
	/**
	 * Maps a requested URL to the URL a permanent redirect sent it to; nothing in this class
	 * removes entries, so they last as long as the provider.
	 */
	private HashMap<String,String> redirectCache = new HashMap<String,String>();
	private BasicHttpParams httpParams;

	public HttpProvider()
	{
		client = (DefaultHttpClient) createClient();
		// This sets the process-wide default verifier, so it also governs HttpsURLConnection
		// instances opened elsewhere, not just the POST path here.
		HttpsURLConnection.setDefaultHostnameVerifier(org.apache.http.conn.ssl.SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}

	/**
	 * Follows cached permanent redirects from url, one map lookup per hop, and stops at the first
	 * URL with no entry or after MAX_REDIRECTS hops. Example: with A mapped to B and B mapped to
	 * C, A resolves to C in two hops; with A and B mapped to each other, it returns A after 20
	 * hops.
	 */
	private String resolveRedirect(String url)
	{
		int depth = 0;
		
		while (redirectCache.containsKey(url) && depth < MAX_REDIRECTS)
		{
			url = redirectCache.get(url);
			depth += 1;
		}
		
		return url;
	}
	
	/**
	 * A null postData selects the GET path; anything else is sent as a POST and must be a String,
	 * since writePostBody casts it.
	 */
	@SuppressWarnings("deprecation")
	public void execute(Request req)
	{
		if (req.postData == null)
		{
			try
			{
				String url = resolveRedirect(req.url);
				
				HttpGet httpGet = new HttpGet(url);
				HttpResponse response = client.execute(httpGet);
				int statusCode = response.getStatusLine().getStatusCode();
	
				// Only 200 counts as success here, while the POST path accepts any 2xx.
				if (statusCode == HttpStatus.SC_OK)
				{
					BufferedReader reader = null;
					InputStream stream = null;
					InputStreamReader streamReader = null;
					String tmpStr = "";
					String result = "";
					
					stream = response.getEntity().getContent();
					streamReader = new InputStreamReader(stream);
					reader = new BufferedReader(streamReader);
	
					// readLine strips line terminators and the lines are joined directly, so the
					// stored body has no line breaks.
					while ((tmpStr = reader.readLine()) != null)
						result = result + tmpStr;
	
					reader.close();
					streamReader.close();
	
					req.success = true;
					req.result = result;
					req.errorMessage = "";
				}
				else
				{
					String retryAfterValue = null;
					
					req.success = false;
					// Autoboxed to Integer, so callers can tell an HTTP error from a body by the
					// result's type.
					req.result = statusCode;
					req.errorMessage = response.getStatusLine().toString();
					
					// Retry-After is read only for 503; every other failing status still gets a
					// deadline, from the 1500 ms default.
					if (statusCode == 503)
					{
						Header retryAfter = response.getLastHeader("Retry-After");
						
						if (retryAfter != null)
							retryAfterValue = retryAfter.getValue();
					}
					
					req.retryAfter = parseRetryAfter(retryAfterValue);
					
					Log.e("HttpProvider", "Transaction error status code = " + response.getStatusLine().getStatusCode() + " error = "+ req.errorMessage + " retry-after " + req.retryAfter);
					
					// Draining the entity releases the pooled connection held by the thread-safe
					// manager so it can be reused.
					if (response.getEntity() != null)
						response.getEntity().consumeContent();
				}
			}
			catch (SocketTimeoutException e)
			{
				req.success = false;
				req.errorMessage = "Time Out Exception";
				Log.e("HttpProvider", "Http get operation socket timed out");
			}
			catch (ConnectTimeoutException e)
			{
				req.success = false;
				req.errorMessage = "Time Out Exception";
				Log.e("HttpProvider", "Http get operation connect timed out");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				req.success = false;
				req.errorMessage = (e.getClass()==null ? "Unknown cause" : e.getClass().toString()) + " - " + e.getMessage();
			}
		}
		else
		{
			try
			{
				// openConnection casts to HttpsURLConnection, so only https URLs get past this
				// call.
				HttpURLConnection connection = openConnection(req.url, null);
				
				if (req.postData != null)
				{
					// The body must be written before followRedirects, because getResponseCode
					// inside it sends the request and reads the status.
					writePostBody(connection, req.postData);
					connection = followRedirects(connection, req);
					
					int statusCode = connection.getResponseCode();
					
					if (statusCode >= 200 && statusCode <= 299)
					{
						String result = "";
						String line = "";
						BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
						while ((line = reader.readLine()) != null)
							result += line;
						reader.close();
						
						req.success = true;
						req.result = result;
						req.errorMessage = "";
					}
					else
					{
						String retryAfterValue = null;
						
						// errorMessage is not set on this branch, so any note from
						// followRedirects, such as a missing Location, remains.
						if (statusCode == 503)
							retryAfterValue = connection.getHeaderField("Retry-After");

						req.retryAfter = parseRetryAfter(retryAfterValue);

						req.success = false;
						// After MAX_REDIRECTS hops, or after a redirect without Location, the
						// final 3xx status ends up here as the result.
						req.result = statusCode;
					}
					
					connection.disconnect();
				}
				else
				{
					connection.disconnect();
					req.success = false;
					req.errorMessage = "No data to POST";
				}
			}
			catch (MalformedURLException e)
			{
				e.printStackTrace();
				req.success = false;
				req.errorMessage = e.getMessage();
			}
			catch (SocketTimeoutException e)
			{
				req.success = false;
				req.errorMessage = "Time Out Exception";
				Log.e("HttpProvider", "Http post operation socket timed out");
			}
			catch (ConnectTimeoutException e)
			{
				req.success = false;
				req.errorMessage = "Time Out Exception";
				Log.e("HttpProvider", "Http post operation connect timed out");
			}
			catch (Exception e)
			{
				e.printStackTrace();
				req.success = false;
				req.errorMessage = e.getMessage();
			}
		}
	}

	// Creates TLS sockets for the Apache client from a platform-trusted SSLContext
	public class TlsSocketFactory extends SSLSocketFactory
	{
		/**
		 * Initialized with null managers, so the platform default trust managers and a default
		 * random source are used for every socket it makes.
		 */
		SSLContext sslContext = SSLContext.getInstance("TLS");

		/**
		 * The truststore only satisfies the superclass constructor; sockets come from sslContext
		 * in the overrides below.
		 */
		public TlsSocketFactory(final KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
		{
			super(truststore);

			sslContext.init(null, null, null);
		}

		/**
		 * Wraps an existing connected socket in TLS for host and port; autoClose decides whether
		 * closing the TLS socket also closes the wrapped one.
		 */
		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
		{
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException
		{
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Builds an HTTP/1.1 client with a thread-safe pooled connection manager, UTF-8 content
	 * charset, 25 s connect and 40 s read timeouts, plain sockets on port 80 and TlsSocketFactory
	 * on 443. If any step throws, it falls back to a DefaultHttpClient built without these
	 * settings, and httpParams may then be null or unused.
	 */
	@SuppressWarnings("deprecation")
	public HttpClient createClient()
	{
		HttpClient client = null;
		try
		{
			KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
			// Loading with a null stream creates an empty keystore.
			trustStore.load(null, null);

			SSLSocketFactory sf = new TlsSocketFactory(trustStore);
			sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

			httpParams = new BasicHttpParams();
			HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(httpParams, "UTF-8");
			HttpConnectionParams.setConnectionTimeout(httpParams, 25000);
			HttpConnectionParams.setSoTimeout(httpParams, 40000);
			
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sf, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(httpParams, registry);
			client = new DefaultHttpClient(ccm, httpParams);
		}
		catch (Exception e)
		{
			client = new DefaultHttpClient();
		}
		return client;
	}
	
	/**
	 * All request properties must be set before getOutputStream, which connects and fixes them.
	 * Content-Length and the body both come from getBytes with the default charset, which is UTF-8
	 * on Android, so the declared length matches the bytes sent: "a=é" is 4 bytes, not 3
	 * characters.
	 */
	private void writePostBody(HttpURLConnection connection, Object postData) throws ProtocolException, IOException
	{
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		connection.setRequestProperty("Content-Length", "" + Integer.toString(((String)postData).getBytes().length));
		connection.setRequestProperty("Content-Language", "en-US");
		connection.setUseCaches(false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setConnectTimeout(25000);
		connection.setReadTimeout(40000);
		
		// Automatic following is off so followRedirects can resend the body and record permanent
		// moves.
		connection.setInstanceFollowRedirects(false);

		DataOutputStream wr = new DataOutputStream(connection.getOutputStream());
		wr.write(((String)postData).getBytes());
		wr.flush();
		wr.close();
	}
	
	/**
	 * Returns an absolute deadline on the elapsedRealtime clock, not a delay. A digit string is
	 * read as seconds: "3" gives now + 3000, "10" gives 10000 capped to now + 5000, and "0" gives
	 * now, since this branch has no 1500 floor. An HTTP date becomes the time remaining, floored
	 * at 1500 and capped at 5000, so a past date gives now + 1500. Null or an unparseable date
	 * keeps the 1500 default.
	 */
	private long parseRetryAfter(String raParam)
	{
		long raResult = HEADER_RETRY_AFTER_DEFAULT;
		if (raParam != null)
		{
			String retryAfter = raParam;
			try
			{
				if (retryAfter.matches("^\\d+$"))
					raResult = Integer.parseInt(retryAfter) * 1000;
				else
				{
					// The pattern uses the default locale, so day and month names are parsed in
					// the device's language.
					SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz");
					long date = sdf.parse(retryAfter).getTime();
					raResult = date - System.currentTimeMillis();
					raResult = Math.max(raResult, HEADER_RETRY_AFTER_DEFAULT);
				}
				raResult = Math.min(raResult, HEADER_RETRY_AFTER_MAX);
			}
			catch (ParseException e)
			{
				e.printStackTrace();
			}
		}
		
		return SystemClock.elapsedRealtime() + raResult;
	}
	
    private HttpURLConnection openConnection(String url, URL context) throws MalformedURLException, IOException
    {
    	URL url2 = null;
    	
    	if (context == null)
    	{
    		url2 = new URL(url);
    	}
    	else
    	{
    		url2 = new URL(context, url);
    	}
    	
		String origUrl = url2.toString();
		String resUrl = resolveRedirect(origUrl);
    	
		HttpsURLConnection httpCon = null;
		
		if (TextUtils.isEmpty(resUrl) || resUrl.equals(origUrl))
			httpCon = (HttpsURLConnection) url2.openConnection();
		else
			httpCon = (HttpsURLConnection) (new URL(resUrl)).openConnection();
    	
    	return httpCon;
	}
    
    /**
     * Handles 301, 302, 307 and 308 by opening the Location URL, re-sending the same POST body and
     * reading the new status, for up to MAX_REDIRECTS hops; every hop stays a POST. It returns the
     * last connection, which still holds a 3xx when the cap is hit or Location is missing.
     */
    private HttpURLConnection followRedirects(HttpURLConnection conn, Request req) throws MalformedURLException, IOException
    {
    	int redirects = 0;
    	int status = conn.getResponseCode();
    	
    	while ((status == HttpURLConnection.HTTP_MOVED_PERM ||
    			status == HttpURLConnection.HTTP_MOVED_TEMP ||
    	        status == 307 ||
    	        status == 308) &&
    	        redirects < MAX_REDIRECTS)
		{
			redirects += 1;
	
			String newUrl = conn.getHeaderField("Location");
			
			if (TextUtils.isEmpty(newUrl))
			{
				req.errorMessage = "Redirect response without Location header";
				break;
			}
			
			URL context = conn.getURL();
			
			// The previous hop's connection is closed before the next one opens.
			conn.disconnect();
			
			// For permanent moves, the cache key is the URL this hop requested, and the value is
			// the new connection's URL, which openConnection may already have advanced through
			// earlier cache entries.
			conn = openConnection(newUrl, context);
			
			//permanent redirect
			if (status == HttpURLConnection.HTTP_MOVED_PERM || status == 308)
				redirectCache.put(context.toString(), conn.getURL().toString());
			
			writePostBody(conn, req.postData);
			
			status = conn.getResponseCode();
		}
		
		return conn;
    }
}
