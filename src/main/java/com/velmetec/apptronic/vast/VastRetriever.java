/*
 * Fetches VAST ad descriptions for a list of preroll URIs in parallel, follows wrapper redirects,
 * and picks one playable ad by weight. getVastAd calls getVastAds, which submits one VastCall per
 * nonzero-weight URI to a 20-thread pool and polls every 50 ms until all calls finish, the 5 s
 * limit passes or abort() is called. Each VastCall fetches XML with the shared HTTP client and
 * parses it with the shared XStream into a Vast. An InLine response is read by parseVastInline; a
 * Wrapper response has its events collected and its tag URI fetched next. Events gathered at the
 * wrapper level are carried into the next response's event map, and the synchronized entry points
 * let only one batch run at a time on the single instance.
 */
package com.velmetec.apptronic.vast;

import android.util.Log;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.InlineCollectionConverter;
import com.velmetec.apptronic.ui.LiquidAd.PrerollURI;
import com.velmetec.apptronic.vast.Vast.Ad.InLine;
import com.velmetec.apptronic.vast.Vast.Ad.InLine.Creative;
import com.velmetec.apptronic.vast.Vast.Ad.InLine.Creative.Linear;
import com.velmetec.apptronic.vast.Vast.Ad.InLine.Creative.Linear.MediaFile;
import com.velmetec.apptronic.vast.Vast.Ad.InLine.Creative.Linear.VideoClicks;
import com.velmetec.apptronic.vast.Vast.Ad.Wrapper;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.basic.URIConverter;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.bellemex.util.AppHttpKeepAliveStrategy;

import edu.emory.mathcs.backport.java.util.concurrent.Executors;
import edu.emory.mathcs.backport.java.util.concurrent.ThreadPoolExecutor;

import java.io.InputStream;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * One instance is shared through getInstance, and its HTTP client, XStream and thread pool are
 * built once and reused by every batch.
 */
public class VastRetriever {

	// Setup Apache HTTP client
	private DefaultHttpClient httpClient;
	/**
	 * Configured once in the constructor; every VastCall parses its responses through this one
	 * instance.
	 */
	private XStream xstream;
	private AppActivity activity;
	/**
	 * Set by abort() from another thread and read by the polling loop in getVastAds, hence
	 * volatile; getVastAds resets it to false at the start of each batch.
	 */
	private volatile boolean aborted;

	public static final String TAG = "VastRetriever";

	private static VastRetriever vastRetriever;

	/**
	 * Builds the instance on first use with the given activity; later calls return the same object
	 * and ignore their argument, so the activity kept is the first one passed.
	 */
	public static VastRetriever getInstance(AppActivity activity) {
		if (vastRetriever == null) {
			vastRetriever = new VastRetriever(activity);
		}
		return vastRetriever;
	}

	private VastRetriever(AppActivity activity) {
		this.activity = activity;

		// Initialize connection manager
		SchemeRegistry supportedSchemes = new SchemeRegistry();
		// Only plain http on port 80 is registered, so requests to tag URIs with any other scheme
		// fail when executed.
		supportedSchemes.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));

		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);

		// Set connection related parameters
		httpParams.setIntParameter(CoreConnectionPNames.SOCKET_BUFFER_SIZE, 8 * 1024);
		// Values are milliseconds: 10 s to open a connection and 15 s of socket inactivity while
		// reading.
		httpParams.setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10 * 1000);
		httpParams.setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 15 * 1000);

		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(
				httpParams, supportedSchemes);

		httpClient = new DefaultHttpClient(connectionManager, httpParams);
		httpClient.setKeepAliveStrategy(new AppHttpKeepAliveStrategy());

		// The pure Java provider runs the constructors, so the objects keep their field initialisers
		xstream = new XStream(new PureJavaReflectionProvider(), new DomDriver());
		// NONE clears every permission first, then the next lines allow only null, primitives,
		// String, URI, collections, maps and classes under the vast package, so any other type
		// named in the XML makes fromXML throw.
		xstream.addPermission(NoTypePermission.NONE);
		xstream.addPermission(NullPermission.NULL);
		xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xstream.allowTypes(new Class[] { String.class, URI.class });
		xstream.allowTypeHierarchy(Collection.class);
		xstream.allowTypeHierarchy(Map.class);
		xstream.allowTypesByWildcard(new String[] { "com.velmetec.apptronic.vast.**" });
		// URIs are read from element text, while the tracking, media file and extensions
		// converters take over those element kinds.
		xstream.registerConverter(new URIConverter());
		xstream.registerConverter(new TrackingConverter());
		xstream.registerConverter(new MediaFileConverter());
		xstream.registerConverter(new ExtensionsConverter());

		// General
		xstream.alias("VAST", Vast.class);
		// Element names of the VAST document map onto the nested model classes; Tracking elements
		// become TrackingEvent objects.
		xstream.alias("Ad", Vast.Ad.class);
		xstream.alias("Wrapper", Vast.Ad.Wrapper.class);
		xstream.alias("InLine", Vast.Ad.InLine.class);
		xstream.alias("Creative", Vast.Ad.InLine.Creative.class);
		xstream.alias("Linear", Vast.Ad.InLine.Creative.Linear.class);
		xstream.alias("VideoClicks", Vast.Ad.InLine.Creative.Linear.VideoClicks.class);
		xstream.alias("MediaFile", Vast.Ad.InLine.Creative.Linear.MediaFile.class);
		xstream.alias("Tracking", TrackingEvent.class);
		xstream.alias("Extensions", Vast.Ad.InLine.Extensions.class);

		// Root element
		xstream.aliasField("Ad", Vast.class, "ads");
		xstream.registerLocalConverter(
				Vast.class,
				"ads",
				new InlineCollectionConverter(xstream.getMapper(), xstream
						.getReflectionProvider()));
		// The Ad id comes from an attribute on the Ad element, not from a child element.
		xstream.useAttributeFor(Vast.Ad.class, "id");

		// InLine
		xstream.aliasField("InLine", Vast.Ad.class, "inLine");
		xstream.aliasField("Wrapper", Vast.Ad.class, "wrapper");
		xstream.aliasField("AdSystem", Vast.Ad.Wrapper.class, "system");
		xstream.aliasField("VASTAdTagURI", Vast.Ad.Wrapper.class, "vastAdTagURI");
		xstream.aliasField("Error", Vast.Ad.Wrapper.class, "errorURI");
		// Repeated Impression elements are gathered as URIs into impressionURI with no wrapping
		// element around them.
		xstream.addImplicitCollection(Vast.Ad.Wrapper.class, "impressionURI", "Impression", URI.class);
		xstream.aliasField("Creatives", Vast.Ad.Wrapper.class, "creatives");
		xstream.aliasField("Extensions", Vast.Ad.Wrapper.class, "extensions");
		
		xstream.aliasField("AdSystem", Vast.Ad.InLine.class, "system");
		xstream.aliasField("AdTitle", Vast.Ad.InLine.class, "title");
		xstream.aliasField("Description", Vast.Ad.InLine.class, "description");
		xstream.aliasField("Error", Vast.Ad.InLine.class, "errorURI");
		// Elements with omitted names are skipped during reading instead of being mapped to a
		// field.
		xstream.omitField(Vast.Ad.InLine.class, "Survey");
		xstream.addImplicitCollection(Vast.Ad.InLine.class, "impressionURI", "Impression", URI.class);
		xstream.aliasField("Creatives", Vast.Ad.InLine.class, "creatives");

		// Creative linear
		xstream.aliasField("Linear", Vast.Ad.InLine.Creative.class, "linear");
		xstream.aliasField("Duration", Vast.Ad.InLine.Creative.Linear.class, "duration");
		// Duration text is turned into the field's value by DurationConverter rather than by the
		// default conversion.
		xstream.registerLocalConverter(Vast.Ad.InLine.Creative.Linear.class, "duration", new DurationConverter());
		xstream.omitField(Vast.Ad.InLine.Creative.Linear.class, "AdParameters");
		xstream.aliasField("VideoClicks", Vast.Ad.InLine.Creative.Linear.class, "videoClicks");
		xstream.aliasField(
				"ClickThrough",
				Vast.Ad.InLine.Creative.Linear.VideoClicks.class,
				"clickThrough");
		xstream.aliasField(
				"ClickTracking",
				Vast.Ad.InLine.Creative.Linear.VideoClicks.class,
				"clickTracking");
		xstream.aliasField(
				"CustomClick",
				Vast.Ad.InLine.Creative.Linear.VideoClicks.class,
				"customClick");
		xstream.aliasField("MediaFiles", Vast.Ad.InLine.Creative.Linear.class,
				"mediaFiles");
		xstream.omitField(Vast.Ad.InLine.Creative.class, "CompanionAds");
		xstream.omitField(Vast.Ad.InLine.Creative.class, "NonLinearAds");
		xstream.aliasField("TrackingEvents",
				Vast.Ad.InLine.Creative.Linear.class, "trackingEvents");
		
		// InLine extensions
		xstream.aliasField("Extensions", Vast.Ad.InLine.class, "extensions");

		// Twenty worker threads, so up to twenty tag requests of a batch run at once and any
		// further calls wait in the queue.
		poolService = (ThreadPoolExecutor) Executors.newFixedThreadPool(20);
	}

	/**
	 * Fetches every tag, narrows the results, then picks one ad at random in proportion to its
	 * preroll weight; returns null when no fetched ad has a media URI.
	 */
	public synchronized Vast getVastAd(List<PrerollURI> prerollURIs, Set<URI> mediaURIs) throws Exception {

		List<Vast> vastAds = getVastAds(prerollURIs);

		List<Vast> tempVastAds = new LinkedList<Vast>();

		// Prefer ads whose media URI is in the given set
		for (Vast vastAd : vastAds) {
			if (vastAd.getMediaURI() != null && mediaURIs.contains(vastAd.getMediaURI())) {
				tempVastAds.add(vastAd);
			}//if
		}//for

		// Use the preferred ads if there are any
		if (tempVastAds.size() != 0) {
			vastAds = tempVastAds;
		}//if

		tempVastAds = new LinkedList<Vast>();

		// Ads without a media URI are dropped from whichever list was kept, since there is nothing
		// to play.
		for (Vast vastAd : vastAds) {
			if (vastAd.getMediaURI() != null) {
				tempVastAds.add(vastAd);
			}//if
		}//for

		vastAds = tempVastAds;
		
		Vast selectedVastAd = null;

		if (vastAds.size() != 0) {
			double weight = 0;

			for (Vast vastAd : vastAds) {
				weight += vastAd.getPrerollURI().getWeight();
			}

			int selectedIndex = -1;
			// Example: weights 1 and 3 give a total of 4; a draw of 2.5 becomes 1.5 after the
			// first ad and -1.5 after the second, so index 1 is chosen, which happens for draws in
			// the upper three quarters.
			weight = Math.random() * weight;

			for (int i = 0; i < vastAds.size(); i++) {
				weight -= vastAds.get(i).getPrerollURI().getWeight();
				if (weight <= 0) {
					selectedIndex = i;
					break;
				}
			}//for
			
			selectedVastAd = vastAds.get(selectedIndex);
		}
		
		return selectedVastAd;
	}

	/**
	 * Uses the first Ad's InLine, adds its impressions, then takes media and tracking from the
	 * first creative whose first media file is video or audio. Returns false only when there are
	 * no creatives; otherwise true even if no media was found, which leaves the media URI null so
	 * getVastAd drops the ad.
	 */
	private boolean parseVastInline(Vast vastAd) {
		// Here is where we do the parsing of the Vast
		Vast.Ad.InLine vastInline = vastAd.getAds().get(0).getInLine();

		// Impressions
		List<URI> impressions = vastAd.getEvents().get("impression");
		if (impressions == null) {
			// With no impressions from a wrapper, the InLine's own list is stored, so later
			// additions under this key go into that list.
			vastAd.getEvents().put("impression", vastInline.getImpressionURIs());
		}// if
		else {
			impressions.addAll(vastInline.getImpressionURIs());
		}//else

		List<Creative> creatives = vastInline.getCreatives();

		if (creatives == null || creatives.size() == 0) {
			Log.w(TAG, "No Creative in VAST reply");
			return false;
		}// if
		else {
			for (Creative creative : creatives) {
				Linear linear = creative.getLinear();
				if (linear == null) {
					Log.w(TAG, "No Linear in VAST Creative");
					continue;
				}// if

				List<MediaFile> mediaFiles = linear.getMediaFiles();

				if (mediaFiles == null || mediaFiles.size() == 0) {
					Log.w(TAG, "No MediaFile in VAST Linear");
					continue;
				} else {
					// Only the first media file of each Linear is considered; the others are never
					// looked at.
					MediaFile mediaFile = mediaFiles.get(0);

					if (mediaFile.getType() == null) {
						// Media files without a type are skipped
						continue;
					}// if
					
					// Video also supplies the click-through and click tracking; audio supplies
					// only media and tracking events. Either break ends the creative loop, so the
					// first playable creative wins.
					if (mediaFile.getType().startsWith("video")) {
											
						// Get the click URIs
						VideoClicks videoClicks = linear.getVideoClicks();
						
						if (videoClicks != null) {
							
							if (videoClicks.getClickThrough() != null) {
								vastAd.setClickURI(videoClicks.getClickThrough());
							}
							
							if (videoClicks.getClickTracking() != null) {
								
								List<URI> uris = vastAd.getEvents().get("click");
								
								if (uris == null) {
									uris = new LinkedList<URI>();
									vastAd.getEvents().put("click", uris);
								}
								
								uris.add(videoClicks.getClickTracking());
							}//if
						}//if
						
						vastAd.setMediaMimetype(mediaFile.getType());
						vastAd.setMediaURI(mediaFile.getUri());
						concatenateEvents(vastAd, linear);
						break;
					} if (mediaFile.getType().startsWith("audio")) {
						vastAd.setMediaMimetype(mediaFile.getType());
						vastAd.setMediaURI(mediaFile.getUri());
						concatenateEvents(vastAd, linear);
						break;
					}//if
				}//else
			}//for
			
		}//else

		return true;
	}//parseVastInline
	
	/**
	 * Appends each tracking URI under its event name, creating the list on first use; two start
	 * trackers give one start list of two URIs, and entries with no event are skipped.
	 */
	private void concatenateEvents(Vast vastAd, Linear linear) {
		
		List<TrackingEvent> trackingEvents = linear.getTrackingEvents();
		
		if (trackingEvents != null) {
			for (TrackingEvent trackingEvent : trackingEvents) {
				if (trackingEvent.getEvent() != null) {
					String key = trackingEvent.getEvent().getName();
					URI uri = trackingEvent.getURI();
					List<URI> eventURIs = vastAd.getEvents().get(key);
					if (eventURIs == null) {
						eventURIs = new LinkedList<URI>();
						vastAd.getEvents().put(key, eventURIs);
					}//if
					eventURIs.add(uri);
				}//if
			}//for
		}//if
	}

	/**
	 * Submits one call per nonzero-weight preroll URI, waits for them, and returns each call's
	 * Vast tagged with its preroll URI; zero-weight URIs are never fetched.
	 */
	public synchronized List<Vast> getVastAds(List<PrerollURI> prerollURIs)
			throws Exception {

		// Cleared here so an abort() from an earlier batch does not cancel this one.
		aborted = false;
		
		List<Vast> vastAds = new LinkedList<Vast>();

		List<VastCall> vastCalls = new LinkedList<VastCall>();

		for (PrerollURI prerollURI : prerollURIs) {
			if (prerollURI.getWeight() != 0) {
				VastCall vastCall = new VastCall(prerollURI);
				vastCalls.add(vastCall);
				poolService.execute(vastCall);
			}//if
		}//for

		long startTime = System.currentTimeMillis();
		boolean timeoutAborted = false;

		// Wait until all the vast calls are done, but put a max time limit
		// on the block
		while (true) {

			// Polling interval; the loop never blocks on a task, it only checks the calls' flags.
			Thread.sleep(50);

			if (!timeoutAborted) {
				// The overall limit of CALL_TIMEOUT (5 s) is shorter than the client's 10 s
				// connect and 15 s read timeouts, so this is what bounds the wait. An abort ends
				// the calls the same way at once.
				if (aborted || (System.currentTimeMillis() - startTime) > CALL_TIMEOUT) {
					// Abort all the requests
					for (VastCall vastCall : vastCalls) {
						// Aborting marks each unfinished call finished, so the completion check
						// passes on a following pass without waiting for the worker threads.
						vastCall.abort();
					}//for

					poolService.purge();
					// Ensures the abort branch runs once; later passes only check for completion.
					timeoutAborted = true;
					continue;
				}//if
			}//if

			boolean allDone = true;

			for (VastCall vastCall : vastCalls) {
				if (!vastCall.isFinished()) {
					allDone = false;
					break;
				}//if
			}//for

			if (allDone) {
				if (aborted) {
					// VastAbortException is thrown only when abort() was called; a timeout instead
					// returns whatever the calls had already produced.
					throw new VastAbortException();
				}//if
				else {
					for (VastCall vastCall : vastCalls) {
						if (vastCall.getVast() != null) {
							vastAds.add(vastCall.getVast());
							// The Vast keeps its preroll URI so getVastAd can read the weight;
							// after a wrapper hop that object points at the wrapped tag.
							vastCall.getVast().setPrerollURI(vastCall.getPrerollURI());
						}//if
					}//for
				}//else
				break;
			}//if
		}//while

		return vastAds;
	}//getVastAds

	/**
	 * Only takes effect while getVastAds is polling. The batch then aborts its calls and throws
	 * VastAbortException.
	 */
	public void abort() {
		// A plain volatile write, safe to call from any thread while a batch is polling.
		aborted = true;
	}

	/**
	 * Work for one preroll tag on a pool thread; finished and vast are its result, read by the
	 * polling thread through isFinished and getVast.
	 */
	public class VastCall implements Runnable {

		/**
		 * Written by the pool thread and read by the polling thread, hence volatile; null means
		 * the call produced no usable ad.
		 */
		volatile Vast vast = null;
		private PrerollURI uri;
		/**
		 * Kept so abort() on the polling thread can cancel the request that is in flight.
		 */
		private HttpGet httpGet;
		private volatile boolean finished;
		/**
		 * The call's own flag, set only by abort() on this call; the outer aborted field is
		 * separate.
		 */
		private volatile boolean aborted;

		public VastCall(PrerollURI uri) {
			this.uri = uri;
		}//VastCall

		public PrerollURI getPrerollURI() {
			return uri;
		}//getPrerollURI

		@Override
		public void run() {

			try {
				
				// Trace: depth 0 fetches the original URI; a Wrapper points uri at its
				// VASTAdTagURI and loops; depth 1 fetches that; a second Wrapper reaches depth 2
				// and the call ends with no Vast.
				for (int depth = 0; depth < 3; depth++) {
					if (aborted) {
						vast = null;
						finished = true;
						return;
					}//if
					
					// Depth 2 means we're on the second wrapper so we
					// stop here.
					
					if (depth == 2) {
						Log.w(TAG, "VAST depth limit exceeded");
						vast = null;
						return;
					}//if
					
					InputStream is = null;
					
					Map<String, List<URI>> wrapperEvents = null;
					
					// Events gathered from the wrapper are saved before vast is replaced by the
					// next response.
					if (vast != null) {
						wrapperEvents = vast.getEvents();
					}//if

					try {

						// On the second pass uri already holds the wrapper's tag URI set below.
						httpGet = new HttpGet(uri.getUri());
						httpGet.setHeader("User-Agent", AppActivity.userAgent);
						httpGet.addHeader("Cache-Control", "no-cache, no-transform");

						// Make the request
						HttpResponse response = httpClient.execute(httpGet,
								activity.getHttpContext());

						HttpEntity entity = response.getEntity();

						is = entity.getContent();

						// Any failure is logged below only when the call was not aborted, since
						// abort() itself breaks the request.
						vast = (Vast) xstream.fromXML(is);
						
						is.close();
					} catch (SocketException e) {
						if (!aborted) {
							Log.w(TAG, "Vast Ad request socket broken", e);
						}//if
						
						// Nothing to do here
					}//catch
					catch (SocketTimeoutException e) {
						if (!aborted) {
							Log.w(TAG, "Vast Ad request timed out");
						}//if
					}//catch
					catch (Exception e) {
						if (!aborted) {
							Log.w(TAG,	"Unhandled exception thrown from Vast ad request", e);
						}//if
					}//catch
					finally {
						// Must close this
						if (is != null) {
							try {
								is.close();
							}//try
							catch (Exception e) {
								Log.w(TAG, "Error closing reader in request Vast ad method", e);
							}//catch
						}//if
					}//finally
					
					// Merges wrapper events into the new response: a wrapper impression A and an
					// inline impression B end as the impression list [A, B], because the wrapper's
					// URIs are added before parseVastInline adds its own.
					if (vast != null && !aborted) {
						if (wrapperEvents != null) {
							for (Map.Entry<String, List<URI>> event : wrapperEvents.entrySet()) {
								String key = event.getKey();
								List<URI> eventURIs = vast.getEvents().get(key);
								if (eventURIs == null) {
									eventURIs = new LinkedList<URI>();
									vast.getEvents().put(key, eventURIs);
								}//if
								
								eventURIs.addAll(event.getValue());
							}//for
						}//if
					}//if

					if (vast != null && !aborted) {
						// Only the first Ad of a response is used.
						if (vast.getAds().size() != 0) {
							Vast.Ad vastAd = vast.getAds().get(0);
							InLine vastInline = vastAd.getInLine();

							if (vastInline != null) {
								// The result of parseVastInline is not checked; the closable
								// setting comes from the preroll URI.
								VastRetriever.this.parseVastInline(vast);
								vast.setClosable(uri.isClosable());
								break;
							}//if
							
							Wrapper wrapper = vastAd.getWrapper();

							if (wrapper != null) {
								
								// Impressions
								List<URI> impressions = vast.getEvents().get("impression");
								if (impressions == null) {
									vast.getEvents().put("impression", wrapper.getImpressionURIs());
								}// if
								else {
									impressions.addAll(wrapper.getImpressionURIs());
								}//else
								
								// Check for a click through
								Creative creative = wrapper.getCreatives().size() > 0 ? wrapper.getCreatives().get(0) : null;
								
								Linear lin = creative != null ? creative.getLinear() : null;
								
								VideoClicks videoClicks = lin != null ? lin.getVideoClicks() : null;
								
								if (videoClicks != null) {
									if (videoClicks.getClickThrough() != null) {
										vast.setClickURI(videoClicks.getClickThrough());
									}//if

									if (videoClicks.getClickTracking() != null) {
										List<URI> uris = vast.getEvents().get("click");
										if (uris == null) {
											uris = new LinkedList<URI>();
											vast.getEvents().put("click", uris);
										}//if
										uris.add(videoClicks.getClickTracking());
									}//if
								}//if
								
								List<TrackingEvent> trackingEvents = lin != null ? lin.getTrackingEvents() : null;
									
								if (trackingEvents != null) {
									for (TrackingEvent trackingEvent : trackingEvents) {
										if (trackingEvent.getEvent() != null) {
											
											String key = trackingEvent.getEvent().getName();
											URI uri = trackingEvent.getURI();
											List<URI> eventURIs = vast.getEvents().get(key);
											if (eventURIs == null) {
												eventURIs = new LinkedList<URI>();
												vast.getEvents().put(key, eventURIs);
											}//if
											eventURIs.add(uri);
										}//if
									}//for
								}//if
							
								
								// A missing or blank tag URI ends the call with no ad, since there
								// is nothing left to follow.
								if (wrapper.getVastAdTagURI() == null || wrapper.getVastAdTagURI().toString().trim().length() == 0) {
									Log.w(TAG, "Wrapper URI empty in VAST reply");
									vast = null;
									break;
								}//if
								else {
									// Changes the PrerollURI object itself, so the caller's object
									// points at the wrapped tag afterwards.
									uri.setURI(wrapper.getVastAdTagURI());
								}//else
							}//if
							
							// A response whose first Ad holds neither element gives no ad.
							if (wrapper == null && vastInline == null) {
								Log.w(TAG, "No InLine or Wrapper in VAST reply");
								vast = null;
								break;
							}//if
						}//if
					} else {
						vast = null;
						break;
					}// else
				}//depth for loop
			} catch (Exception e) {
				if (!aborted) {
					Log.w(TAG,	"Unhandled exception thrown from Vast ad request", e);
				}//if
				vast = null;
			} finally {
				// Runs on every exit, including the depth-limit return, so the polling loop always
				// sees this call as done.
				finished = true;
			}// finally
		}//run

		@Override
		public String toString() {
			// Text for logs: In progress, Aborted, or the Vast's own string.
			return finished ? aborted ? "Aborted" : String.valueOf(vast) : "In progress";
		}//toString

		public boolean isFinished() {
			return finished;
		}//isFinished

		/**
		 * Acts only on an unfinished call and sets finished first, so the polling loop counts it
		 * done at once; aborting httpGet makes the request or the stream read throw on the call's
		 * thread.
		 */
		public void abort() {
			if (!finished) {
				finished = true;
				aborted = true;

				if (httpGet != null) {
					httpGet.abort();
					// The call's thread can mark the connection reusable while the abort shuts it
					// down, and the pool then keeps it as idle. Closing the idle connections here
					// keeps the next call from being handed it.
					httpClient.getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
				}//if
			}//if
		}//abort

		public Vast getVast() {
			return vast;
		}
	}
	
	/**
	 * Overall wait in milliseconds for a whole batch of calls, measured from submission.
	 */
	private static final int CALL_TIMEOUT = 5000;
	
	private ThreadPoolExecutor poolService;
	
	/**
	 * Thrown by getVastAds when abort() was called while the batch was running.
	 */
	public class VastAbortException extends Exception {}
}
