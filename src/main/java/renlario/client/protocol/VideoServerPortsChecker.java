/*
 * Runs once on a background thread to fetch a gzip-compressed JSON ports list over HTTP, store it,
 * and choose the ports to use for the user's country and mobile operator. A conditional GET sends
 * the stored last-modified value. A fresh, non-empty body is saved and then parsed. A 304, a
 * failed request or an empty body falls back to the cached ports instead. Parsing sets the next
 * check time, may update the country ISO from the MCC, then picks operator ports by exact name,
 * then fallback name, then a loose case-insensitive match, and otherwise uses the country's 3G
 * ports.
 */
package renlario.client.protocol;

import android.text.TextUtils;
import android.util.Log;

import renlario.client.MainApp;
import renlario.client.application.AppSettings;
import renlario.client.application.Utils;
import renlario.client.protocol.json.JsonArray;
import renlario.client.protocol.json.JsonDocument;
import renlario.client.protocol.json.JsonException;
import renlario.client.protocol.json.JsonObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class VideoServerPortsChecker extends Thread {
	
	/**
	 * Set true when run begins and false at each exit of run; startChecker reads it from another
	 * thread, hence volatile.
	 */
	private volatile boolean running =false;
	/**
	 * The most recently started checker; it is replaced only when it is not running.
	 */
	private static VideoServerPortsChecker instance;
	
	/**
	 * The class-level lock makes the null/running check and the replacement of instance one step.
	 * A Thread cannot be started twice, so a new object is created each time.
	 */
	public static synchronized void startChecker()
	{
		if(instance==null || !instance.running)
		{
			instance = new VideoServerPortsChecker();
			instance.start();
		}
	}
	
	@Override
	public void run()
	{
		running =true;
		
		// Without a country ISO or an MCC there is nothing to look up, so the run ends before any
		// network use, also clearing the AppSettings running flag.
		if(TextUtils.isEmpty(AppSettings.getInstance().countryIso) && TextUtils.isEmpty(AppSettings.getInstance().mcc))
		{
			Log.i("VideoServerPortsChecker", "Run() - unknown country ISO - nothing we can do here ... ");
			AppSettings.getInstance().setPortCheckerRunning(false);
			running =false;
			return;
		}
		
		String result ="";
		boolean allowedNetwork = Utils.isAllowedNetwork(MainApp.getAppContext());
		// On a network that is not allowed, result stays empty and the cached ports are parsed
		// below.
		if (!allowedNetwork) {
			Log.e("VideoServerPortsChecker", "getVideoServerPortCheckerResponse() - can not get Video Server Port Checker Response...");
		}
		else
		{
			BufferedReader bufReader  = null;
			Reader reader  = null;
			InputStream responseStream  = null;
			GZIPInputStream gzipInputStream =null;
			StringBuilder strBuilder = new StringBuilder();
			DefaultHttpClient httpClient  = new DefaultHttpClient();
			HttpResponse response = null;
			
			HttpGet httpPost =  new HttpGet("http://resources.example/ports.json.gz");
			// Returning the stored Last-Modified value lets the server answer 304 when the list is
			// unchanged.
			if (!TextUtils.isEmpty(AppSettings.getInstance().portsLastModified)) {
				httpPost.addHeader("If-Modified-Since", AppSettings.getInstance().portsLastModified);
			}
			
			try {				
				// Any failure leaves response null, which leads to an empty result and the cached
				// ports.
				response = httpClient.execute(httpPost);
			}
			catch (Exception e) {
				e.printStackTrace();
				Log.e("VideoServerPortsChecker", "getVideoServerPortCheckerResponse() - httpClient.execute() ERROR ");
			}
			
			if(response != null) {

				StatusLine statusLine = response.getStatusLine();
				// A 304 carries no body; result stays empty so the cached copy is parsed further
				// down.
				if (statusLine.getStatusCode() != HttpStatus.SC_NOT_MODIFIED) {

					String metaLastModified = null;
					// Only the first Last-Modified header is kept.
					Header lastModifiedHeader[] = response.getHeaders("last-modified");
					if(lastModifiedHeader!=null && lastModifiedHeader.length > 0) {
						metaLastModified = lastModifiedHeader[0].getValue();
					}

					HttpEntity entity = response.getEntity();
					if(entity!=null) {
						try {
							responseStream = entity.getContent();
							// The body is gzip-compressed; if opening it fails, gzipInputStream
							// stays null.
							gzipInputStream = new GZIPInputStream(responseStream);							
						}
						catch (Exception e) {
							e.printStackTrace();
							Log.e("VideoServerPortsChecker", "getVideoServerPortCheckerResponse() - entity.getContent() ERROR");
						}

						// without a content stream nothing is read and the cached ports are used
						if(gzipInputStream != null) {
							try {
								reader = new InputStreamReader(gzipInputStream, "UTF-8");
								bufReader = new BufferedReader(reader);
								String readLine = null;
								// Line breaks are dropped; JSON does not need whitespace between
								// tokens.
								while ((readLine = bufReader.readLine()) != null) {
									strBuilder.append(readLine);
								}
							}
							catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								Log.e("VideoServerPortsChecker", "getVideoServerPortCheckerResponse() - UnsupportedEncodingException");
								// A partly read body is discarded, so a truncated document is
								// never saved or parsed.
								strBuilder.setLength(0);
							}
							catch (Exception e) {
								e.printStackTrace();
								Log.e("VideoServerPortsChecker", "getVideoServerPortCheckerResponse() - bufReader.readLine() ERROR ");
								strBuilder.setLength(0);
							}

							// Closing the BufferedReader also closes the streams it wraps, so the
							// later close of reader has no further effect.
							if(bufReader != null) {
								try {
									bufReader.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
							if(reader != null) {
								try {
									reader.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}

							// The stored date advances only when a body was read, so after a
							// failed read the next request repeats the old condition.
							if (!TextUtils.isEmpty(metaLastModified) && strBuilder.length() > 0) {
								AppSettings.getInstance().portsLastModified = metaLastModified;
							}						
							
							result = strBuilder.toString();
						}
						
					}
					else
					{
						result = strBuilder.toString();
					}
				}
				else
				{
					// it means that file was not modified, so we should try use it from cache
				}
			}
			else
			{
				result = strBuilder.toString();
			}
		}
		
		// A fresh body is saved before parsing.
		if(!TextUtils.isEmpty(result))
		{
			AppSettings.getInstance().saveRecommendedPorts(result);
			parseResponse(result);
		}
		else
		{
			// The cache may be empty as well, in which case parseResponse returns at once.
			parseResponse(AppSettings.getInstance().getCachedPorts());
		}
		
		//clear ports checker running status
		AppSettings.getInstance().setPortCheckerRunning(false);
		
		running =false;				
		
	}
	
	/**
	 * Reads the recommendedVideoServerPorts object and passes a wifi array and a mobile array to
	 * setDefaultPorts; it changes nothing on empty input, and on a JsonException it keeps whatever
	 * was set before the throw.
	 */
	private void parseResponse(String response)
	{
		if(TextUtils.isEmpty(response))
		{
			return;
		}
		
		if(TextUtils.isEmpty(AppSettings.getInstance().countryIso) && TextUtils.isEmpty(AppSettings.getInstance().mcc))
		{
			Log.d("VideoServerPortsChecker", "parseVideoServerPortCheckerResponse() - unknown country ISO nor MCC - nothing we can do here ... ");
			return;
		}
		
		JsonArray default3gPortArray = null; //used when no ports detected for current mobile operator;
		JsonArray defaultWifiPortArray = null; //used for wifi connections
		JsonArray VideoServerPortArray = null; //used for current mobile operator
		
		//init interval to 1h by default
		long milis = 3600000;
		JsonObject portsJSON = null;
		try {
			portsJSON = new JsonDocument(response).getRoot();
			JsonObject recommendedPortJson = null;
			if(null != portsJSON) {
				recommendedPortJson = portsJSON.getObject("recommendedVideoServerPorts");
			}
			if(null != recommendedPortJson) {
				
				String strTime = "";
				// The interval may arrive as a number or a string; toString followed by parseLong
				// accepts both, e.g. 7200000 puts the next check two hours ahead. A non-numeric
				// value keeps the one-hour default.
				Object time = recommendedPortJson.get("serverPortCheckerIntervalMs");
				if(time!=null)
				{
					strTime = time.toString();
				}

				if(!TextUtils.isEmpty(strTime))
				{
					try
					{
						milis = Long.parseLong(strTime);	
					}
					catch(NumberFormatException e)
					{
						//not need to do anything
					}
				}
				// This is set even when no ports are found for the country below.
				AppSettings.getInstance().nextPortsCheckTime = System.currentTimeMillis()+milis;
		
				if(!TextUtils.isEmpty(AppSettings.getInstance().mcc))
				{
					// The MCC is itself a key whose value is a country ISO, which replaces the
					// stored one when present; this is why an MCC alone passes the earlier check.
					String countryISO = recommendedPortJson.getString(AppSettings.getInstance().mcc);
					if(!TextUtils.isEmpty(countryISO))
					{
						AppSettings.getInstance().countryIso = countryISO;
					}
				}
		
				//try get ports for users country ISO
				JsonObject countryJson = recommendedPortJson.getNestedObject(AppSettings.getInstance().countryIso);
				// The country is looked up after any MCC-based update, so the mapped ISO is the
				// one used.
				if(null != countryJson)
				{
					Object default3gPort = countryJson.get("default3GPort");
					default3gPortArray = default3gPort instanceof JsonArray ? (JsonArray)default3gPort : null;
					Object defaultWifiPort = countryJson.get("defaultWifiPort");
					defaultWifiPortArray = defaultWifiPort instanceof JsonArray ? (JsonArray)defaultWifiPort : null;
					//ADD ports for user operator
					// for exact operator we try the operator name first, 
					//if no ports found for it, we try the fallback operator
					if(!TextUtils.isEmpty(AppSettings.getInstance().operatorName))
					{
						// The first lookup is by exact, case-sensitive key.
						VideoServerPortArray = countryJson.getArray(AppSettings.getInstance().operatorName);
					}
					
					if(VideoServerPortArray==null || VideoServerPortArray.size()==0)
					{
						if(!TextUtils.isEmpty(AppSettings.getInstance().fallbackOperatorName))
						{
							VideoServerPortArray = countryJson.getArray(AppSettings.getInstance().fallbackOperatorName);
						}
					}
					

					// Loose match: a key matches when it contains the lowercased operator name or
					// is contained in it, or likewise with the name's first word; e.g. operator
					// "Alpha Net" matches key "ALPHA" through "alpha". The first matching key in
					// enumeration order ends the search, even when its value is not an array.
					if((VideoServerPortArray==null || VideoServerPortArray.size()==0) && !TextUtils.isEmpty(AppSettings.getInstance().operatorName))
					{
						//the operator name may differ from the keys in lower/upper case,
						//so we compare lowercase keys with the full operator name or its first word
						String operator = AppSettings.getInstance().operatorName.toLowerCase(Locale.US);
						String firstWord = null;
						if(operator.indexOf(" ")!= -1)
						{
							firstWord = operator.substring(0, operator.indexOf(" "));
						}

						Enumeration<?> operators = countryJson.keys();
						while(operators.hasMoreElements())
						{

							String portOperator = (String) operators.nextElement();

							String portOperatorTemp = portOperator.toLowerCase(Locale.US);
							if(portOperatorTemp.contains(operator) || operator.contains(portOperatorTemp))
							{
								Object obj = countryJson.get(portOperator);
								if(obj instanceof JsonArray)
								{
									VideoServerPortArray = (JsonArray)obj;
								}
								break;
							}
							else if(firstWord != null && (firstWord.contains(portOperatorTemp) || portOperatorTemp.contains(firstWord)))
							{
								Object obj = countryJson.get(portOperator);
								if(obj instanceof JsonArray)
								{
									VideoServerPortArray = (JsonArray)obj;
								}
								break;
							}
						}
					}
											
					// The wifi array is always passed; only the mobile array depends on whether
					// operator ports were found, and either may be null.
					if(VideoServerPortArray!=null && VideoServerPortArray.size()>0)
					{
						AppSettings.getInstance().setDefaultPorts(defaultWifiPortArray, VideoServerPortArray);
					}
					else
					{
						//no operator ports, fall back to the default 3G ports of the users country
						AppSettings.getInstance().setDefaultPorts(defaultWifiPortArray, default3gPortArray);
					}
					
				}
				else
				{
					Log.d("VideoServerPortsChecker", "parseVideoServerPortCheckerResponse() - No ports available for user's country - nothing we can do here ... ");
					// Returns without changing the default ports, although the next check time was
					// already updated.
					return;
				}
			}
			else
			{
				// Without a recommendedVideoServerPorts object, neither the ports nor the check
				// time change.
				Log.d("VideoServerPortsChecker", "VideoServerPortArray is Empty.. ");
			}
		} catch (JsonException e) {
			Log.e("VideoServerPortsChecker", "parseVideoServerPortCheckerResponse() - JSONException");
		}
	}	
}
