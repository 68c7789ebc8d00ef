package com.bellemex.widget;

import android.content.Context;
import android.util.Log;

import com.velmetec.apptronic.AppActivity;
import com.bellemex.util.AppHttpKeepAliveStrategy;
import com.bellemex.util.DeviceInfoCache;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The <class>AdManager</class> class is responsible for  
 * managing requests for ads.
 * 
 */
public class AdManager {
	public final static String TAG = "AdManager";

	 
	/**
	 * Single shared instance. Only the context passed on the first getInstance call is used; later
	 * calls return that instance and ignore their argument.
	 */
	private static AdManager INSTANCE = null; //Singleton instance holder
	private DefaultHttpClient httpClient; //Http client used for sending the ad request
	private HttpGet httpGet;

	private DeviceInfoCache dic;
	private HttpContext httpContext;
	
	private AppActivity context;
 
	/**
	 * Gets the singleton instance
	 * 
	 * @param context
	 * @return The instance
	 */
	public static AdManager getInstance(Context context) {
		// Creation is under the class lock, so concurrent first calls still build just one
		// AdManager.
		synchronized (AdManager.class) {
			if (INSTANCE == null)
				INSTANCE = new AdManager(context);
		}
		 
		return INSTANCE;
	}

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	private AdManager(Context context) {
		dic = new DeviceInfoCache(context);
		httpClient = new DefaultHttpClient();
		 		
		// Set timeout parameter
		httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 5 * 1000); //5 seconds	
		// Both the connect and the read timeout are 5 s (5 * 1000 ms). A stalled server therefore
		// surfaces as ConnectTimeoutException or SocketTimeoutException, which callers receive.
		httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 5 * 1000); //5 seconds
	
		httpClient.setKeepAliveStrategy(new AppHttpKeepAliveStrategy());
		
		// The context must be an AppActivity; any other Context fails this cast with
		// ClassCastException.
		this.context = (AppActivity)context;
		this.httpContext = this.context.getHttpContext();
	}

	/**
	 * This method creates the URL for the ad request from sid and the device information
	 * 
	 * @param url
	 * @return The URL for the ad request, the given url itself for test hosts, or null if url or its host is null
	 * @throws URISyntaxException  
	 */
	public URI createAdUrl(URI url) throws URISyntaxException {
		// A null URI or host yields null, which retrieveAd treats as "no ad".
		if (url == null || url.getHost() == null )		
			return null;		
		
		String adUrl;

		// Hosts starting with "test-" skip URL building, so retrieveAd can recognise them by host.
		if (url.getHost().startsWith("test-"))
			return url;
		
		try {			
			// The host of the given URI is sent as sid and coordinates are left empty. Every null
			// device value becomes "", so the template always gets all 15 arguments. Host "abc"
			// gives "...sdk?sid=abc&coordinates=&ver=2.2&mode=0&uuid=...".
			adUrl = String.format(AD_URL_TEMPLATE,
					URLEncoder.encode(url.getHost(),"US-ASCII"),
					URLEncoder.encode(""), 
					URLEncoder.encode("2.2", "US-ASCII"), 
					URLEncoder.encode("0", "US-ASCII"),
					URLEncoder.encode(dic.getUuid() == null ? "" : dic.getUuid(),"US-ASCII"),
					URLEncoder.encode(dic.getDeviceManufacturer() == null ? "" : dic.getDeviceManufacturer(),"US-ASCII"),
					URLEncoder.encode(dic.getDeviceModel() == null ? "" : dic.getDeviceModel(),"US-ASCII"),
					URLEncoder.encode(dic.getDeviceVersion() == null ? "" : dic.getDeviceVersion(),"US-ASCII"),
					URLEncoder.encode(dic.getDeviceOSPlatform() == null ? "" : dic.getDeviceOSPlatform(),"US-ASCII"),
					URLEncoder.encode(dic.getDeviceLocale() == null ? "" : dic.getDeviceLocale(),"US-ASCII"),
					URLEncoder.encode(dic.getOperator() == null ? "" : dic.getOperator(),"US-ASCII"),
					URLEncoder.encode(dic.getCountryCode() == null ? "" : dic.getCountryCode(),"US-ASCII"),
					URLEncoder.encode(dic.getScreenWidth() == null ? "" : dic.getScreenWidth(),"US-ASCII"),
					URLEncoder.encode(dic.getScreenHeight() == null ? "" : dic.getScreenHeight(),"US-ASCII"),
					URLEncoder.encode(dic.getConnectionType() == null ? "" : dic.getConnectionType(),"US-ASCII"));
						
			//Add any extra params that were in the url
			if (url.getQuery() != null){ 
				// The original query goes after the template parameters. A URI with host abc and
				// query x=1 ends in "...&connectionType=<value>&x=1".
				adUrl += "&";
				adUrl += url.getQuery();
			}

			return new URI(adUrl);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Encoding failures are rethrown as URISyntaxException, so callers handle one checked
			// type.
			throw new URISyntaxException("Could not compose URI", e.getMessage());
		}
	}

	/**
	 * Requests an ad for a given sid
	 * @param url 
	 * @return The ad as a JSON object, or null if no ad could be loaded.
	 * @throws ConnectTimeoutException 
	 * @throws SocketTimeoutException 
	 */
	public JSONObject requestAd(URI url) throws SocketTimeoutException, ConnectTimeoutException {
		
		try {						 
			URI newUrl = createAdUrl(url);		  
			JSONObject newJo = retrieveAd(newUrl);		  

			if (newJo != null)
				return newJo;

		} catch (Exception e) {
			// Only the two timeout types propagate, which lets callers tell a timeout from "no
			// ad". Every other failure is logged and ends in null.
			if (e instanceof SocketTimeoutException)
				throw (SocketTimeoutException)e;
			else if (e instanceof ConnectTimeoutException)
				throw (ConnectTimeoutException)e;
			else
				Log.e(TAG, "Unhandled exception thrown from ad request", e);
		} 
 
		return null;
	}
	
	/**
	 * httpGet is cleared once execute returns, so after a completed request this does nothing.
	 */
	public void abortRequest() {
		if (httpGet != null)
			httpGet.abort();
	}
  
	/**
	 * Retrieves the ad from server for a given url
	 * 
	 * @param url
	 * @return The ad as a JSON object, or null if retrieval failed or no ad was returned.
	 * @throws ConnectTimeoutException 
	 * @throws SocketTimeoutException 
	 */
	public JSONObject retrieveAd(URI url) throws SocketTimeoutException, ConnectTimeoutException {
		String jsonString = null;
		JSONObject jo = null;	  
		
		if (url != null) {
			// TODO The following is just for testing.
			// We just intercept the test urls and provide a response string.
			if(url.getHost().equals("test-button-1")) {
				// Fixed test hosts get canned JSON instead of a network request. It still passes
				// through createJSONObject, so status handling applies.
				jsonString = "{\"showonload\":\"true\",\"status\": \"ok\", \"reqId\": \"1476477219\", \"adId\": \"1315\", \"type\": \"normal\", \"code\": \" <a href=\\\"http://engine.bellemex.com/map/engine/click?sid=SID_PLACEHOLDER&asid=ASID_PLACEHOLDER&adid=1315&rlid=1476477219\\\" target=\\\"_parent\\\"><img src=\\\"http://engine.bellemex.com/map/engine/showbanner?sid=SID_PLACEHOLDER&asid=ASID_PLACEHOLDER&adid=1315\\\" border=\\\"0\\\" style=\\\"border: 0\\\" /></a>\",\"inAnimation\":\"up (fade)\",\"outAnimation\":\"down (fade)\",\"showTime\":30,\"updateFrequency\":86400}";
			}
			else if(url.getHost().equals("test-stream-1")) {				
				jsonString = "{\"status\": \"ok\", \"reqId\": \"6856276262\", \"adId\": \"4141\", \"type\": \"expandable\", \"locationCacheUpdateFrequency\": \"3600\", \"code\": \" <!-- preroll url=\\\"http://"+context.getServer().substring("http://".length())+"/smartclip-wrapper.xml\\\" closable=\\\"YES\\\" --> \", \"adLayout\":{\"width\":\"auto\"},\"inAnimation\":\"left\",\"outAnimation\":\"right\",\"showTime\":600,\"updateFrequency\":90}";
			}
			else if(url.getHost().equals("test-stream-2")) {					
				jsonString = "{\"status\": \"ok\", \"reqId\": \"6856276262\", \"adId\": \"4141\", \"type\": \"expandable\", \"locationCacheUpdateFrequency\": \"3600\", \"code\": \"<!-- preroll url=\\\"http://ads.example/gman/www/test/vast2.php/?dvt=smartphone&volume=1&did=*DEVICEID*&srw=*SCREENWIDTH*&srh=*SCREENHEIGHT*&ref=*STOREID*&idt=3&_f=vast2&_s=lalsdk&noposter=1&_ps=tst0-0%3D391\\\" closable=\\\"YES\\\"  closedelay=\\\"5\\\"--> \", \"adLayout\":{\"width\":\"auto\"},\"inAnimation\":\"left\",\"outAnimation\":\"right\",\"showTime\":600,\"updateFrequency\":90}";
			}
			else if(url.getHost().equals("test-stream-3")) {					
				jsonString = "{\"status\": \"ok\", \"reqId\": \"6856276262\", \"adId\": \"4141\", \"type\": \"expandable\", \"locationCacheUpdateFrequency\": \"3600\", \"code\": \"<!-- preroll url=\\\"http://rmsi.adswizz.com/www/delivery/swfIndex.php?zoneId=*@1*&protocolVersion=2.0&reqType=AdsSetup\\\" bannerurl=\\\"http://rmsi.adswizz.com/www/delivery/afr.php?zoneid=*@2*&context=*ADCONTEXT*\\\" closable=\\\"YES\\\"--> \", \"adLayout\":{\"width\":\"auto\"},\"inAnimation\":\"left\",\"outAnimation\":\"right\",\"showTime\":600,\"updateFrequency\":90}";
			}
			else if (url.getHost().startsWith("test-")){
				// Any other "test-" host returns null without a request.
				return jo;
			}
			else {
				BufferedReader reader = null;
				try {				   
					httpGet = new HttpGet(url); 
					httpGet.setHeader("User-Agent", AppActivity.userAgent);
				    httpGet.addHeader("Cache-Control","no-cache, no-transform");
					HttpResponse httpResponse = httpClient.execute(httpGet, httpContext);				
					// Cleared right after execute so a later abortRequest does not act on a
					// finished request.
					httpGet = null;
					StringBuilder builder = new StringBuilder();  
 
					// Line breaks are dropped while reading. This does not affect JSON, where
					// newlines are only whitespace.
					reader =  new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
					String line;
					while ((line = reader.readLine()) != null)
						builder.append(line);				 
					
					jsonString = builder.toString();
				} catch (SocketException e){
					Log.d(TAG, "Ad request interrupted");
				} catch (SocketTimeoutException e) {	
					Log.d(TAG, "Ad request timed out");
					throw e;
				} catch (ConnectTimeoutException e) {	
					Log.d(TAG, "Ad request timed out");
					throw e;
				} catch (Exception e) {
					Log.e(TAG, "Unhandled exception thrown from ad request", e);				 
				} finally {
					// The reader is closed on every path; a failing close is only logged.
					if (reader != null) {
						try {
							reader.close();
						} catch(Exception e) {
							Log.e(TAG, "Error closing reader in request ad method", e);											
						}
					}
				}
			}
			
			if (jsonString != null)
				jo = createJSONObject(jsonString);						
		}		

		return jo;
	}
 
	/**
	 * Returns the object only for status "ok" (case-insensitive). "noad", "error", any other
	 * status, a missing status or unparsable text all give null. A missing errorText throws inside
	 * the try and is logged.
	 */
	private JSONObject createJSONObject(String jsonString) {
		try {
			JSONObject jo = new JSONObject(new JSONTokener(jsonString));
			
			String status = jo.getString("status");
			
			if (status != null) {
				if (status.equalsIgnoreCase("ok"))
					return jo;
				else if (status.equalsIgnoreCase("noad"))
					return null;
				else if (status.equalsIgnoreCase("error")) {
					String errorText = jo.getString("errorText");
					Log.e(TAG, errorText);
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "Unhandled exception thrown from createJSONObject", e);
		}
		
		return null;
	}

	public DeviceInfoCache getDic() {
		return dic;
	}
	 
	/**
	 * Holds 15 %s slots in the same order as the arguments in createAdUrl. Adding a parameter
	 * means changing both together. Too few arguments make String.format throw.
	 */
	private final static String AD_URL_TEMPLATE = 
		"http://engine.bellemex.com/map/engine/sdk?sid=%s" +		// sid 
		"&coordinates=%s" + 		// coordinates
		"&ver=%s" +					// version
		"&mode=%s" + 				// mode
		"&uuid=%s" +  				// device id
		"&deviceManufacturer=%s" +  // device manufacturer
		"&deviceModel=%s" +  		// device model
		"&deviceVersion=%s" + 		// device version
		"&deviceOsPlatform=%s" + 	// device os
		"&deviceLocale=%s" + 		// device locale
		"&operator=%s" + 			// device operator
		"&countryCode=%s" + 		// device country code
		"&screenWidth=%s" + 		// screen width
		"&screenHeight=%s" + 		// screen height
		"&connectionType=%s"; 		// connection type	 
}
