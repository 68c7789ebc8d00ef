/*
 * Downloads preroll video files ahead of playback and fills URL templates for ad requests.
 * preloadPreroll asks AdManager for an ad, fills the device, screen, registration and store
 * placeholders in its code, and parses each "preroll" HTML comment into a weighted PrerollURI. It
 * resolves those to Vast ads through VastRetriever and sorts them with VastComparator. Each media
 * file not yet cached is streamed into the private "preroll" directory and registered with
 * addPrerollFile. One static HTTP client and one static in-flight request are shared, so every
 * download runs inside the preloadLock monitor.
 */
package com.velmetec.apptronic.util;

import android.content.Context;
import android.util.Log;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.ui.LiquidAd;
import com.velmetec.apptronic.vast.Vast;
import com.velmetec.apptronic.vast.VastComparator;
import com.velmetec.apptronic.vast.VastRetriever;
import com.bellemex.util.AppHttpKeepAliveStrategy;
import com.bellemex.widget.AdManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class AdUtil {

	public static final String TAG = "AdUtil";

	/*
	 * extract the preroll info from an ad
	 * <!-- preroll url="*@#*" weight="1" blacklist="ab1,b2,c3"-->
	 */
	/* default */ static Pattern prerollPattern = Pattern.compile("\\<!--[ ]?preroll(.*?)-->", Pattern.MULTILINE);
	/* default */ static Pattern urlParameterPattern = Pattern.compile("(\\*\\@[0-9]+\\*)",Pattern.MULTILINE);

	/**
	 * The download in progress; it stays non-null only while a request is open or after it failed,
	 * which tells the finally block to abort it.
	 */
	private static HttpGet preloadPrerollGet=null;
	/**
	 * Serialises whole preload runs, since both the client and preloadPrerollGet are static.
	 */
	private static Object preloadLock=new Object();
	/**
	 * Reused for every media download; timeouts surface as the SocketTimeoutException logged
	 * below.
	 */
	private static DefaultHttpClient httpClient=new DefaultHttpClient();

	static {
		httpClient.setKeepAliveStrategy(new AppHttpKeepAliveStrategy());
		// 10 s to connect, 15 s of silence on a read.
		httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
		httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
	}

	public static String replaceURIParameters(String src, URI uri, AppActivity appActivity){
		if (src.indexOf("*RANDOM*")!=-1) {
			// Math.random()*1e9 gives at most nine digits, so padding and keeping the last ten
			// characters always yields ten digits, e.g. 12345 becomes "0000012345".
			String rand="0000000000"+String.valueOf((int)(Math.random()*1000000000));
			rand=rand.substring(rand.length()-10);
			src=src.replace("*RANDOM*",rand);
		}
		if (src.indexOf("*APPID*")!=-1) {
			src=src.replace("*APPID*",String.valueOf(appActivity.getAppId()));
		}
		// replace *@n* with the n-th element of the uri path
		Matcher urlParameterMatcher=urlParameterPattern.matcher(src);
		// The matcher scans the original src, so reassigning src inside the loop does not disturb
		// it.
		while (urlParameterMatcher.find()) {
			String match=urlParameterMatcher.group();
			String param=match.substring(2);
			// Drops the leading "*@" and trailing "*", so "*@2*" gives index 2.
			int pathIndex=Integer.parseInt(param.substring(0,param.length()-1));
			// A leading slash makes the first entry empty: "/a/b" splits to ["", "a", "b"], so
			// *@1* becomes "a". An index past the last segment throws
			// ArrayIndexOutOfBoundsException.
			String[] pathEntries=uri.getPath().split("/");
			// replace swaps every copy of the token at once; later finds of the same token then
			// leave nothing to replace.
			src=src.replace(match, pathEntries[pathIndex]);
		}
		return src;
	}

	public static void preloadPreroll(URI sidUri, AppActivity appActivity) throws Exception {
		synchronized (preloadLock) {
			//bit field of capabilities
			URI uri=new URI(sidUri.getScheme(), sidUri.getHost(), sidUri.getPath(),
							"capabilities="+URLEncoder.encode("17")+
							"&capabilitiesRequired="+URLEncoder.encode("{17}", "US-ASCII"), null);

			AdManager adManager=AdManager.getInstance(appActivity);
			// A null reply means no ad, so nothing is preloaded.
			JSONObject jObj=adManager.requestAd(uri);
			if (jObj==null) {
				return;
			}
			String code=jObj.getString("code");
			//extract preroll info
			//first replace dynamic urls
			code=code.replaceAll("\\*DEVICEID\\*",adManager.getDic().getUuid());
			code=code.replaceAll("\\*SCREENWIDTH\\*",adManager.getDic().getScreenWidth());
			code=code.replaceAll("\\*SCREENHEIGHT\\*",adManager.getDic().getScreenHeight());
			String appnetId=appActivity.getAppnetId();
			// A null replacement would make replaceAll throw, so a missing id becomes an empty
			// string.
			if (appnetId==null) {
				appnetId="";
			}
			code=code.replaceAll("\\*REGISTRATIONID\\*",appnetId);
			code=code.replaceAll("\\*STOREID\\*",appActivity.getPackageName());

			LinkedList<LiquidAd.PrerollURI> prerollVastURI=new LinkedList<LiquidAd.PrerollURI>();
			Matcher prerollMatcher=prerollPattern.matcher(code);
			while (prerollMatcher.find()) {
				try {
					// Group 1 is the text between "preroll" and "-->", e.g. url="x" weight="2".
					String uriTagString=prerollMatcher.group(1);
					// Attributes are split on single spaces, so an attribute value must not
					// contain a space.
					StringTokenizer atts=new StringTokenizer(uriTagString," ");
					String url=null;
					int weight=1;
					boolean blacklisted=false;
					while (atts.hasMoreElements()) {
						String attribute=atts.nextToken();
						//parse attributes
						//these should be url=value weight=value and/or blacklist=value
						String key=attribute.substring(0,attribute.indexOf("="));
						// A token without "=" makes indexOf return -1 and substring throw; the
						// catch below then drops the whole tag.
						String value=attribute.substring(key.length()+1);
						key=key.trim();
						value=value.trim();
						//remove quotes if present
						if (value.startsWith("\"")) {
							value=value.substring(1);
						}
						if (value.endsWith("\"")) {
							value=value.substring(0,value.length()-1);
						}
						// Template placeholders are filled against the request uri, whose path is
						// the path of sidUri.
						if ("url".equals(key)) {
							//parse url for weighted instructions
							value=AdUtil.replaceURIParameters(value, uri, appActivity);
							url=value;
						} else if ("weight".equals(key)) {
							weight=Integer.parseInt(value);
						} else if ("blacklist".equals(key)) {
							//first split by commas
							String[] blacklist=value.split(",");
							Set<String> blacklistSet=new HashSet<String>(Arrays.asList(blacklist));
							// The blacklist holds comma-separated app ids; a tag listing this
							// app's id is skipped.
							if (blacklistSet.contains(String.valueOf(appActivity.getAppId()))) {
								blacklisted=true;
							}
						}
					}
					if (!blacklisted) {
						// A tag without a url attribute leaves url null, which throws here and is
						// dropped by the catch.
						prerollVastURI.add(new LiquidAd.PrerollURI(new URI(url), null, true, weight));
					}
				} catch (Exception ex) {
					// A bad tag is logged and skipped; the remaining tags are still parsed.
					ex.printStackTrace();
				}
			}
			if (prerollVastURI!=null) {
				//retrieve vast xml
				List<Vast> vasts=VastRetriever.getInstance(appActivity).getVastAds(prerollVastURI);
				//sort the vast ads
				Collections.sort(vasts,new VastComparator());
				for (Vast vast:vasts) {
					// Weight-0 entries are resolved but never downloaded.
					if (vast.getPrerollURI().getWeight()==0) {
						continue;
					}
					URI mediaUri=vast.getMediaURI();
					if (mediaUri!=null) {
						String suffix=mediaUri.getRawPath();
						// Keeps the text after the last '.' of the last path segment, e.g.
						// "/v/clip.mp4" gives "mp4"; with no dot the whole segment is used.
						suffix=suffix.substring(suffix.lastIndexOf('/')+1);
						suffix=suffix.substring(suffix.lastIndexOf('.')+1);
						File winningPreroll = appActivity.getPrerollFile(mediaUri);
						// A file already registered for this media URI means it is cached, so no
						// download is made.
						if (winningPreroll!=null) {
							continue;
						}
						// The file name is the current time in milliseconds plus the media suffix.
						File prerollFile=new File(appActivity.getDir("preroll",Context.MODE_PRIVATE),String.valueOf(System.currentTimeMillis())+'.'+suffix);
						OutputStream out=null;
						try {
							// Stored in the static field so the finally block can abort a request
							// that did not finish.
							preloadPrerollGet=new HttpGet(mediaUri);
							preloadPrerollGet.setHeader("User-Agent", AppActivity.userAgent);
							preloadPrerollGet.addHeader("Cache-Control", "no-cache, no-transform");
							HttpResponse response = httpClient.execute(preloadPrerollGet,appActivity.getHttpContext());
							// Only a 200 is written to disk; every eligible, uncached Vast is
							// downloaded in turn, not just the first one.
							if (response.getStatusLine().getStatusCode()==HttpStatus.SC_OK) {
								InputStream mediaIn=response.getEntity().getContent();
								out=new FileOutputStream(prerollFile);
								byte[] buffer=new byte[1024];
								int bytesRead=0;
								while ((bytesRead=mediaIn.read(buffer))!=-1) {
									out.write(buffer,0,bytesRead);
								}
								mediaIn.close();
								out.close();
								//we're good to go! make this the new preroll file
								appActivity.addPrerollFile(mediaUri, prerollFile);
								//avoid delete in finally block
								prerollFile=null;
							} else {
								// frees the shared client's connection for the next download
								EntityUtils.consume(response.getEntity());
							}
							// Cleared only when the request ended normally, so the finally block
							// aborts only a request that failed.
							preloadPrerollGet=null;
						} catch (SocketException ex) {
							Log.d(TAG,"Vast Preload Ad request interrupted");
						} catch (SocketTimeoutException ex){
							Log.d(TAG,"Vast Preload Ad request timed out:"+mediaUri);
						} catch (Exception e) {
							Log.e(TAG,"Unhandled exception thrown from Vast Preload ad request",e);
						} finally {
							if (out!=null) {
								try {
									out.close();
								} catch (IOException e) {
								}
							}
							// a download broken off frees the shared client's connection
							if (preloadPrerollGet!=null) {
								preloadPrerollGet.abort();
								preloadPrerollGet=null;
							}
							// Still non-null unless the file was registered, so partial or failed
							// downloads are removed.
							if (prerollFile!=null) {
								prerollFile.delete();
							}
						}
					}
				}
			}
		}
	}
}
