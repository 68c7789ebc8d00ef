/*
 * Shows HTML banner ads and audio or video preroll ads, and logs their tracking events to a local
 * SQLite table. requestAd fetches an ad description on a worker thread. handle turns marker
 * comments in its HTML into calls on the JavaScript object ad (this class), and the page loads
 * into whichever of two alternating web views is not current. When the page reports its size
 * through onLoad, the new view animates in, a show timer runs, and AdState drives the
 * out-animation and the next request. Preroll media plays through one MediaPlayer with timeout,
 * progress and quartile events, and animationQueueCount under animationLock lets threads wait out
 * running animations.
 */
package com.velmetec.apptronic.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import com.velmetec.apptronic.AppActivity;
import com.velmetec.apptronic.util.AdUtil;
import com.velmetec.apptronic.util.DBUtil;
import com.velmetec.apptronic.vast.Vast;
import com.velmetec.apptronic.vast.VastRetriever;
import com.bellemex.util.AppHttpKeepAliveStrategy;
import com.bellemex.widget.Ad;
import com.bellemex.widget.AdManager;
import com.bellemex.widget.BellemexWebView;

import java.io.File;
import java.io.FileInputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * BelleMex ad.
 *
 */
public class LiquidAd extends Ad implements
        MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener, BellemexWebView.AdClickListener {
    /**
     * Milliseconds a preroll may take from prepareAsync until onPrepared cancels the timeout. If
     * 8000 ms pass first, the timeout task in playAudio or playVideo abandons the preroll, logs
     * timeout and requests a button ad instead.
     */
    private static final int PREROLL_TIMEOUT = 8000;
    /**
     * Debug tag.
     */
    public static final String TAG = "LiquidAd";
    /**
     * Default collapse height.
     */
    private static final int DEFAULT_COLLAPSE_HEIGHT = 48;
    /**
     * Default expand height.
     */
    private static final int DEFAULT_EXPAND_HEIGHT = 252;
    /**
     * update frequency on error, in seconds.
     */
    private static final int UPDATE_FREQUENCY_ON_ERROR = 60;
    /**
     * SID map.
     */
    private Map<ZoneType, URI> sidMap = new HashMap<ZoneType, URI>();
    /**
     * Ad event map
     */
    private Map<String, List<URI>> adEventMap = new HashMap<String, List<URI>>();

    /**
     * Update frequency.
     */
    private int updateFrequency = 0;
    /**
     * Show time.
     */
    private int showTime = 0;
    /**
     * Last preroll progress percentage that triggered events.
     */
    private int lastPrerollEvent = -1;
    /**
     * Number of running animations.
     */
    private int animationQueueCount = 0;
    /**
     * Animation lock.
     */
    private Object animationLock = new Object();
    /**
     * Calendar pattern.
     */
    Pattern calendarPattern = Pattern.compile("(/\\*SDK Calendar (http://[^ ]+)? ?(http://[^ ]+)\\*/)", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Audio pattern.
     */
    Pattern audioPattern = Pattern.compile("(/\\*SDK Audio (play|pause) (.*?)\\*/)", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Video pattern.
     */
    Pattern videoPattern = Pattern.compile("(/\\*SDK Video (play|pause) (.*?)\\*/)", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Collapse pattern.
     */
    Pattern collapsePattern = Pattern.compile("(/\\*SDK Collapse.*?\\*/)", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Expand pattern.
     */
    Pattern expandPattern = Pattern.compile("(/\\*SDK Expand.*?\\*/)", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Collapse/Expand height pattern.
     */
    Pattern heightPattern = Pattern.compile(".*height:\"?([0-9]+)px.*", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * Animation pattern.
     */
    Pattern animationPattern = Pattern.compile("(left|right|up|down|zoomIn|zoomOut|rotateX|rotateY).*", Pattern.DOTALL | Pattern.MULTILINE);
    /**
     * preroll Pattern.
     */
    Pattern prerollPattern = Pattern.compile("\\<!--[ ]?preroll(.*?)-->", Pattern.MULTILINE);
    /**
     * Decimal format.
     */
    DecimalFormat coordinateFormat = new DecimalFormat("#.######");
    /**
     * Audio URL Map
     */
    private Map<String, URI> audioUrlMap = new HashMap<String, URI>();
    /**
     * Video URL map
     */
    private Map<String, URI> videoUrlMap = new HashMap<String, URI>();

    /**
     * Video height.
     */
    private int videoHeight;
    /**
     * Video width.
     */
    private int videoWidth;
    /**
     * Click uri.
     */
    private URI clickURI = null;
    /**
     * Current web view.
     */
    private BellemexWebView currentWebView = null;
    /**
     * Next web view to be filled.
     */
    private BellemexWebView nextWebView = null;
    /**
     * Web view 1.
     */
    private BellemexWebView webView1;
    /**
     * Web view 2.
     */
    private BellemexWebView webView2;
    /**
     * Progress timer.
     */
    private Timer progressTimer = null;
    /**
     * Timer used to verify if a preroll has actually started.
     */
    private Timer prerollTimeoutTimer = null;
    /**
     * Timer used to to abort ads that take too long to load.
     */
    private Timer adTimeoutTimer = null;
    /**
     * Media player.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Display width.
     */
    private int displayWidth = 0;
    /**
     * Display height.
     */
    private int displayHeight = 0;

    /**
     * adSate.
     */
    private AdState adState = new AdState();

    /**
     * HTTP client.
     */
    private DefaultHttpClient httpClient = null;

    /**
     * Serializes triggerPrerollEvents, which onPrepared, the 500 ms progress timer and
     * onCompletion can call from different threads. The compare-and-update of lastPrerollEvent
     * therefore happens in one step, and two threads cannot log the same threshold together.
     */
    private Object prerollEventLock = new Object();

    /**
     * Closable flag for the current preroll. handle resets it to true, closable= attributes in
     * preroll comments overwrite it, then requestAd replaces it with the VAST value. It is passed
     * to setAdVideoSize with the video size.
     */
    private boolean closable = true;

    /**
     * When true, which is the default restored in handle unless the response sets showonload, the
     * page is revealed as soon as its URL has loaded. When false, the page must call ad.onLoad
     * itself within 10 seconds, or the ad is reported as no ad.
     */
    private boolean showOnLoad = true;

    /**
     * Held by the AdRequest thread for the whole fetch-and-prepare step, so two request threads
     * never rebuild adEventMap or rewrite html at the same time.
     */
    protected Object adRetrieveLock = new Object();

    /**
     * Define as context.
     *
     * @param context
     *            Application context.
     * @param attrs
     *            Attributes.
     */
    public LiquidAd(final Context context, final AttributeSet attrs,
                    Map<String, String> dictionary) {
        super(context, attrs, dictionary);
        // Both constructors end in onCreate, so every instance created outside the layout editor
        // gets its two web views, media player and HTTP client right after the base class is
        // built.
        onCreate();
    }

    /**
     * Define as Activity.
     *
     * @param context
     *            Application context.
     */
    public LiquidAd(final Context context, Map<String, String> dictionary) {
        super(context, dictionary);
        onCreate();
    }

    /**
     * Set up the web views, media player and HTTP client.
     */
    private void onCreate() {
        // In the layout editor nothing is built, so webView1, webView2 and mediaPlayer stay null
        // there.
        if (!isInEditMode()) {
            // US symbols pin the decimal separator to a point. coordinateFormat then writes
            // 52.123456 rather than 52,123456 under a locale that uses commas, and the pattern
            // keeps at most six decimals.
            DecimalFormatSymbols symbols = new DecimalFormatSymbols(Locale.US);
            coordinateFormat.setDecimalFormatSymbols(symbols);

            // Set up main view.

            // Set layout.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            // The ad area hangs from the bottom of the parent and is centred horizontally. The
            // same params object is given to this view and to both web views below.
            lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            setLayoutParams(lp);

            // Two web views alternate: requestAd refills the slot that is not current, so the old
            // ad can slide out while the new one slides in.
            webView1 = createWebView(1);
            webView2 = createWebView(2);
            addView(webView1, lp);
            addView(webView2, lp);
            // The player gets all four listeners from this class. resetMedia, release and
            // onDetachedFromWindow free it and null the field, and playAudio and playVideo rebuild
            // it with the same listeners when they find it null.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            // Connections time out after 10000 ms, and reads on an open socket after 15000 ms.
            httpClient = new DefaultHttpClient();
            httpClient.setKeepAliveStrategy(new AppHttpKeepAliveStrategy());
            httpClient.getParams().setIntParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 10000);
            httpClient.getParams().setIntParameter(CoreConnectionPNames.SO_TIMEOUT, 15000);
        }
    }

    /**
     * Get update frequency.
     *
     * @return update frequency in seconds.
     */
    public long getUpdateFrequency() {
        // Seconds between ad requests as last set by handle, or 60 after a failed or empty
        // response. The int field is widened to long on return.
        return updateFrequency;
    }

    /**
     * Get scaled height based on device resolution.
     *
     * @param factor Resize factor.
     * @param height Height of the div.
     * @return Scaled height.
     */
    private int getScaledHeight(double factor, int height) {
        // Reads the physical screen width from display metrics, not the displayWidth given to
        // setSid.
        int width = getResources().getDisplayMetrics().widthPixels;
        // Heights are given for a 320-pixel-wide layout and scaled to the real width. For example,
        // on a 720-pixel screen a 48-pixel height with factor 1.0 becomes 720 / 320 × 48 = 108
        // pixels.
        return (int) ((width / 320.0f) * height * factor);
    }

    /**
     * Clear animations.
     */
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Views, AdState and the animation count are reset under animationLock, and any thread
        // blocked in waitAnimation is woken. A re-attached widget thus starts blank and idle, with
        // no current view.
        synchronized (animationLock) {
            webView1.clearAnimation();
            webView2.clearAnimation();
            webView1.setVisibility(View.GONE);
            webView2.setVisibility(View.GONE);
            currentWebView = null;
            adState.reset();
            animationQueueCount = 0;
            animationLock.notifyAll();
        }
    }

    /**
     * When the window gets the focus.
     */
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
    }

    /**
     * Stop the timer when the window gets hidden.
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Only the timer stops when the window hides. The current ad, media and loading state stay
        // as they are until update or detach.
        if (visibility == INVISIBLE || visibility == GONE) {
            stopTimer();
        }
        super.onWindowVisibilityChanged(visibility);
    }

    /**
     * Clear the adRequests
     */
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        currentWebView = null;
        // Pending ad and VAST fetches are aborted before media and views are torn down.
        AdManager adManager = AdManager.getInstance(getContext());
        adManager.abortRequest();
        VastRetriever.getInstance((AppActivity) getContext()).abort();
        // The field is nulled before reset and release, so callbacks and threads that test
        // mediaPlayer for null see no player. Any exception from reset or release is ignored.
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player != null) {
            try {
                player.reset();
                player.release();
            } catch (Exception e) {
                // nothing to cleanup
            }
        }
        // Abort is logged when a button or preroll load was still in progress, or when a preroll
        // was playing but had not yet logged its first event (lastPrerollEvent still -1). A
        // preroll already past its start is not reported here.
        if (adState.isButtonLoading() || adState.isPrerollLoading() || (adState.isPrerollPlaying() && lastPrerollEvent == -1)) {
            if (prerollTimeoutTimer != null) {
                prerollTimeoutTimer.cancel();
                prerollTimeoutTimer = null;
            }
            insertAdEvent("abort");
            ((AppActivity) getContext()).raiseVolume();
        }
        stopTimer();
        // Views and state are cleared under animationLock and waiters woken, so no thread stays
        // blocked in waitAnimation after the widget is gone.
        synchronized (animationLock) {
            webView1.stopLoading();
            webView2.stopLoading();
            webView1.clearAnimation();
            webView2.clearAnimation();
            webView1.setVisibility(View.GONE);
            webView2.setVisibility(View.GONE);
            currentWebView = null;
            animationQueueCount = 0;
            adState.reset();
            animationLock.notifyAll();
            adState.reset();
        }
    }

    /**
     * Update the Preroll/Ad.
     *
     * @param zoneType
     *            Zone type.
     */
    public void update(final ZoneType zoneType) {
        // Cancels the running show or update timer first, then hands requestAd to handler. Timer
        // and worker threads can therefore call update without touching views themselves.
        stopTimer();
        handler.post(new Runnable() {
            @Override
            public void run() {
                requestAd(zoneType);
            }
        });
    }

    /**
     * Only stops the inherited timer; loads, animations and media are not cancelled.
     */
    public void stop() {
        super.stopTimer();
    }

    /**
     * Request ad.
     *
     * @param zoneType
     *            zone type.
     */
    private synchronized void requestAd(final ZoneType zoneType) {
        // A hidden widget requests nothing. For a preroll the volume is raised at once, because no
        // preroll will follow.
        if (!isShown()) {
            if (zoneType == ZoneType.PREROLL) {
                ((AppActivity) getContext()).raiseVolume();
            }
            return;
        }
        // A preroll request first aborts any VAST fetch still running; errors from the abort are
        // ignored.
        if (zoneType == ZoneType.PREROLL) {
            try {
                VastRetriever.getInstance((AppActivity) getContext()).abort();
            } catch (Exception e) {
            }
        }
        // While a preroll is loading or playing, every new request, button or preroll, is dropped.
        if (adState.isPrerollLoading() || adState.isPrerollPlaying()) {
            return;
        }
        // A preroll pre-empts a button ad that is still loading. The ad request is aborted, and
        // the half-filled view is marked cancelled so the request thread and onLoad drop it. On a
        // new thread the current ad is then hidden and update(PREROLL) tries again.
        if ((zoneType == ZoneType.PREROLL) && adState.isButtonLoading()) {
            final AdManager adManager = AdManager.getInstance(getContext());
            adManager.abortRequest();
            // Abort loading
            if (nextWebView != null) {
                nextWebView.setCancelled(true);
                nextWebView.stopLoading();
                adState.setButtonLoading(false);
            }

            new Thread(new Runnable() {
                public void run() {
                    hideAd();
                    update(ZoneType.PREROLL);
                }
            }).start();
            return;
        }

        // Any other load still in progress makes this request a no-op.
        if (adState.isLoading()) {
            return;
        }

        // Media of the previous ad is released before the new ad is fetched.
        resetMedia();
        ((AppActivity) getContext()).getUiState().setAdLoading(false);
        // A zone with no sid set through setSid is never requested.
        if (sidMap.get(zoneType) == null) {
            return;
        }
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        lp.addRule(RelativeLayout.ALIGN_LEFT, -1);

        // With no current view slot 1 is refilled, otherwise the slot that is not current. The old
        // view in that slot is removed and a fresh one with the same id takes its place, so
        // nothing from its previous page survives.
        if (currentWebView == null) {
            // Use webView1
            BellemexWebView newWebView = createWebView(1);
            addView(newWebView, lp);
            removeView(webView1);
            webView1 = newWebView;
            nextWebView = webView1;
        } else if (currentWebView.equals(webView1)) {
            // Use webView2
            BellemexWebView newWebView = createWebView(2);
            addView(newWebView, lp);
            removeView(webView2);
            webView2 = newWebView;
            nextWebView = webView2;
        } else {
            // Use webView1
            BellemexWebView newWebView = createWebView(1);
            addView(newWebView, lp);
            removeView(webView1);
            webView1 = newWebView;
            nextWebView = webView1;
        }
        final AdManager adManager = AdManager.getInstance(getContext());
        // The flag set here makes isLoading true. That blocks further requests and routes expand
        // calls to the loading view until the flag is cleared.
        if (zoneType == ZoneType.BUTTON) {
            adState.setButtonLoading(true);
        } else {
            adState.setPrerollLoading(true);
        }
        // The view to fill is captured now, because a later request may reassign nextWebView while
        // this thread runs.
        final BellemexWebView nextView = nextWebView;
        new Thread(new Runnable() {
            public void run() {
                // The fetch runs on the AdRequest thread and holds adRetrieveLock throughout.
                synchronized (adRetrieveLock) {
                    try {

                        // adEventMap is rebuilt for every request. These first timeout, noad and
                        // abort URIs carry only the zone host and a timestamp shared by all URIs
                        // of this request. Later steps replace them with ad-specific ones once the
                        // ad id and ad system are known; [uid] stays in the text as written.
                        adEventMap = new HashMap<String, List<URI>>();
                        List<URI> timeoutList = new LinkedList<URI>();
                        adEventMap.put("timeout", timeoutList);
                        String timestamp = String.valueOf(System.currentTimeMillis());
                        // The zone parameter is the sid URI's host, or empty when the sid has no
                        // host.
                        String timeoutURI = ((AppActivity) getContext()).getServer() + "/logging/ad.php?event=timeout&uid=[uid]&type=" + (zoneType == ZoneType.BUTTON ? "button" : "preroll") + "&adsystem=bellemex&zone=" + URLEncoder.encode(sidMap.get(zoneType).getHost() == null ? "" : sidMap.get(zoneType).getHost(), "utf-8") + "&timestamp=" + timestamp;
                        timeoutList.add(new URI(timeoutURI));
                        List<URI> noadList = new LinkedList<URI>();
                        adEventMap.put("noad", noadList);
                        String noadURI = ((AppActivity) getContext()).getServer() + "/logging/ad.php?event=noad&uid=[uid]&type=" + (zoneType == ZoneType.BUTTON ? "button" : "preroll") + "&adsystem=bellemex&zone=" + URLEncoder.encode(sidMap.get(zoneType).getHost() == null ? "" : sidMap.get(zoneType).getHost(), "utf-8") + "&timestamp=" + timestamp;
                        noadList.add(new URI(noadURI));
                        List<URI> abortList = new LinkedList<URI>();
                        adEventMap.put("abort", abortList);
                        String abortURI = ((AppActivity) getContext()).getServer() + "/logging/ad.php?event=abort&uid=[uid]&type=" + (zoneType == ZoneType.BUTTON ? "button" : "preroll") + "&adsystem=bellemex&zone=" + URLEncoder.encode(sidMap.get(zoneType).getHost() == null ? "" : sidMap.get(zoneType).getHost(), "utf-8") + "&timestamp=" + timestamp;
                        abortList.add(new URI(abortURI));
                        // Reset click uri
                        clickURI = null;
                        // The sid is stored on the view, so handle can fill placeholders in
                        // preroll URLs from it through AdUtil.
                        URI sidUri = sidMap.get(zoneType);
                        nextView.setSidUri(sidUri);
                        final URI capabilitiesUri;
                        // Preroll requests send one capability and also pass it as
                        // capabilitiesRequired. Button requests send a longer list and require
                        // none. Both URIs keep the sid's scheme, host and path but replace its
                        // query and drop any fragment.
                        if (zoneType == ZoneType.PREROLL) {
                            // Capabilities for preroll
                            capabilitiesUri = new URI(sidUri.getScheme(), sidUri.getHost(), sidUri.getPath(), "capabilities=" + URLEncoder.encode("17") + "&capabilitiesRequired=" + URLEncoder.encode("{17}", "US-ASCII"), null);
                        } else {
                            // Capabilities for button ads
                            capabilitiesUri = new URI(sidUri.getScheme(), sidUri.getHost(), sidUri.getPath(), "capabilities=" + URLEncoder.encode("0,1,2,3,4,5,6,10,11,12,13,15,16"), null);
                        }
                        // A null response means no ad: the retry interval drops to the 60-second
                        // error value and noad is logged.
                        final JSONObject adResponse = adManager.requestAd(capabilitiesUri);
                        if (adResponse == null) {
                            updateFrequency = UPDATE_FREQUENCY_ON_ERROR;
                            insertAdEvent("noad");
                            runOnNoAdOnUIThread();
                            return;
                        }

                        // A view cancelled by a preroll pre-emption is dropped without logging.
                        // Preroll loading and the view's cancelled flag are cleared.
                        if (nextView.isCancelled()) {
                            adState.setPrerollLoading(false);
                            nextView.setCancelled(false);
                            return;
                        }

                        // Handle results
                        handle(adResponse);
                        // After handle, html holds the rewritten page and nextView holds the ad
                        // size, max height, animations and preroll list.
                        if (html == null) {
                            insertAdEvent("noad");
                            runOnNoAdOnUIThread();
                            return;
                        } else {
                            // The ad is scaled to displayWidth, keeping its aspect ratio. An ad
                            // height of 1 marks an expand-only ad whose collapsed height stays 1.
                            // Example: 320 × 48 on a 720-pixel display gives scale round(720 / 320
                            // × 100) = 225 and a size of 720 × 108.
                            double aspectRatio = (double) nextView.getAdWidth() / nextView.getAdHeight();
                            nextView.setAdScale(100);
                            if (nextView.getAdWidth() != displayWidth) {
                                nextView.setAdScale((int) Math.round(((double) displayWidth / (double) nextView.getAdWidth()) * 100.0));
                                nextView.setAdWidth(displayWidth);
                                if (nextView.getAdHeight() != 1) {
                                    nextView.setAdHeight((int) (nextView.getAdWidth() / aspectRatio));
                                }
                            }
                            // If the ad's tallest state, scaled, exceeds displayHeight, one factor
                            // shrinks width, height and scale together. Example: max height 252 on
                            // a 720-pixel screen scales to 567. With displayHeight 200 the factor
                            // is 200 / 567 ≈ 0.353, so 720 × 108 at scale 225 becomes 253 × 38 at
                            // scale 79.
                            if (displayHeight < getScaledHeight(nextView.getResizeTopLimitFactor(), nextView.getMaxHeight())) {
                                nextView.setResizeTopLimitFactor((double) displayHeight / getScaledHeight(nextView.getResizeTopLimitFactor(), nextView.getMaxHeight()));
                                if (nextView.getAdHeight() != 1) {
                                    nextView.setAdHeight((int) Math.round(nextView.getAdHeight() * nextView.getResizeTopLimitFactor()));
                                }
                                nextView.setAdWidth((int) (nextView.getAdWidth() * nextView.getResizeTopLimitFactor()));
                                nextView.setAdScale((int) Math.round(nextView.getResizeTopLimitFactor() * nextView.getAdScale()));

                            }
                            // Only a preroll zone whose page listed preroll URIs goes on to VAST
                            // retrieval; button ads keep prerollVast null.
                            final Vast prerollVast;
                            if (zoneType == ZoneType.PREROLL && nextView.getPrerollURIList().size() != 0) {
                                // Reset no-ad event, we might still get a vast response
                                noadList.clear();
                                // The noad URI now carries the page's ad id, so a failed VAST
                                // lookup below is logged against that ad.
                                String prerollNoadURI = ((AppActivity) getContext()).getServer() + "/logging/ad.php?event=noad&uid=[uid]&adid=" + URLEncoder.encode(nextView.getCurrentAdId(), "utf-8") + "&type=" + (zoneType == ZoneType.BUTTON ? "button" : "preroll") + "&adsystem=bellemex&zone=" + URLEncoder.encode(sidMap.get(zoneType).getHost() == null ? "" : sidMap.get(zoneType).getHost(), "utf-8") + "&timestamp=" + timestamp;
                                noadList.add(new URI(prerollNoadURI));
                                try {
                                    // VastRetriever receives the page's preroll list and the URLs
                                    // already cached in the prerolls table. A VastAbortException
                                    // ends this thread with the volume raised and no event logged.
                                    prerollVast = VastRetriever.getInstance((AppActivity) getContext()).getVastAd(nextView.getPrerollURIList(), getPreferredMediaURIs());
                                } catch (VastRetriever.VastAbortException e) {
                                    ((AppActivity) getContext()).raiseVolume();
                                    return;
                                }
                                // The widget may have been hidden during the VAST fetch; then
                                // nothing is shown and the volume is restored.
                                if (!isShown()) {
                                    ((AppActivity) getContext()).raiseVolume();
                                    return;
                                }
                                // No usable VAST ad counts as no ad for the preroll zone.
                                if (prerollVast == null) {
                                    insertAdEvent("noad");
                                    runOnNoAdOnUIThread();
                                    return;
                                }
                                // Copy all events
                                adEventMap.putAll(prerollVast.getEvents());
                                // Replace original url map with vast contents

                                if (prerollVast.getMediaMimetype().startsWith("video")) {
                                    videoUrlMap.put("autoPlay", prerollVast.getMediaURI());
                                    clickURI = prerollVast.getClickURI();
                                } else {
                                    audioUrlMap.put("autoPlay", prerollVast.getMediaURI());
                                    // Fill in the ad context of the banner uri
                                    String adContext = prerollVast.getAds().get(0).getInLine().getExtensions().getExtension("AdContext");
                                    URI bannerURI = prerollVast.getPrerollURI().getBannerUri();
                                    URI contextBannerURI = new URI(bannerURI.toString().replace("*ADCONTEXT*", adContext));
                                    // The rebuilt PrerollURI gets weight 1 and the closable value
                                    // as it stood before the VAST flag is read on the next line.
                                    prerollVast.setPrerollURI(new PrerollURI(prerollVast.getPrerollURI().getUri(), contextBannerURI, closable, 1));
                                }

                                closable = prerollVast.isClosable();
                                // Preroll banners use the 1 ms fast slide in place of the
                                // animations set by handle.
                                nextView.setInAnimation(getAnimation("fast", true, false));
                                nextView.setOutAnimation(getAnimation("fast", false, false));
                                // Replace timeout
                                URI prerollTimeoutURI = new URI(((AppActivity) getContext()).getServer() + "/logging/ad.php?event=timeout&uid=[uid]&adid=" + URLEncoder.encode(prerollVast.getAds().get(0).getId(), "utf-8") + "&type=preroll&adsystem=" + URLEncoder.encode(prerollVast.getAds().get(0).getInLine().getSystem(), "utf-8") + "&zone=" + URLEncoder.encode(sidMap.get(ZoneType.PREROLL).getHost(), "utf-8") + "&timestamp=" + timestamp);
                                timeoutList.clear();
                                timeoutList.add(prerollTimeoutURI);
                            } else {
                                prerollVast = null;
                            }
                            // When there is no preroll, return no ad
                            if (zoneType == ZoneType.PREROLL && nextView.getPrerollURIList().size() == 0) {
                                insertAdEvent("noad");
                                runOnNoAdOnUIThread();
                                return;
                            } else if (zoneType == ZoneType.PREROLL && videoUrlMap.size() == 0 && audioUrlMap.size() == 0) {
                                insertAdEvent("noad");
                                runOnNoAdOnUIThread();
                                return;
                            }

                            // Get display impression details
                            List<URI> impressionList = adEventMap.get("impression");
                            if (impressionList == null) {
                                impressionList = new LinkedList<URI>();
                                adEventMap.put("impression", impressionList);
                            }
                            // Get display start details
                            List<URI> startList = adEventMap.get("start");
                            if (startList == null) {
                                startList = new LinkedList<URI>();
                                adEventMap.put("start", startList);
                            }
                            // Add impressions at beginning of start list
                            startList.addAll(0, impressionList);
                            // The VAST impression URIs were just copied to the front of the start
                            // list, so they fire when playback starts. Clearing the list means the
                            // impression event logged in onLoad sends only the server URI added
                            // next.
                            impressionList.clear();
                            // Add current impressions
                            String impressionURI = ((AppActivity) getContext()).getServer() + "/logging/ad.php?event=impression&uid=[uid]&adid=" + (zoneType == ZoneType.PREROLL ? URLEncoder.encode(prerollVast.getAds().get(0).getId(), "utf-8") : URLEncoder.encode(nextView.getCurrentAdId(), "utf-8")) + "&type=" + (zoneType == ZoneType.BUTTON ? "button" : "preroll") + "&adsystem=" + (zoneType == ZoneType.PREROLL ? URLEncoder.encode(prerollVast.getAds().get(0).getInLine().getSystem(), "utf-8") : "bellemex") + "&zone=" + URLEncoder.encode(sidMap.get(zoneType).getHost(), "utf-8") + "&timestamp=" + timestamp;
                            impressionList.add(new URI(impressionURI));
                            // Get click details
                            List<URI> clickList = adEventMap.get("click");
                            // This server's click URI is appended to any click URIs the VAST
                            // response brought, so a click logs all of them. Ad id and ad system
                            // follow the same preroll-or-button choice as the impression URI.
                            URI clickLogURI = new URI(((AppActivity) getContext()).getServer() + "/logging/ad.php?event=click&uid=[uid]&adid=" + (zoneType == ZoneType.PREROLL ? URLEncoder.encode(prerollVast.getAds().get(0).getId(), "utf-8") : URLEncoder.encode(nextView.getCurrentAdId(), "utf-8")) + "&type=" + (zoneType == ZoneType.BUTTON ? "button" : "preroll") + "&adsystem=" + (zoneType == ZoneType.PREROLL ? URLEncoder.encode(prerollVast.getAds().get(0).getInLine().getSystem(), "utf-8") : "bellemex") + "&zone=" + URLEncoder.encode(sidMap.get(zoneType).getHost(), "utf-8") + "&timestamp=" + timestamp);
                            if (clickList == null) {
                                clickList = new LinkedList<URI>();
                                adEventMap.put("click", clickList);
                            }
                            clickList.add(clickLogURI);

                            // Prerolls also log start, complete and close to this server, in
                            // addition to any VAST lists, and abort is replaced with an
                            // ad-specific URI. The close URI holds a [percent] placeholder that
                            // insertAdEvent fills with lastPrerollEvent.
                            if (zoneType == ZoneType.PREROLL) {
                                String startLogURI = ((AppActivity) getContext()).getServer() + "/logging/ad.php?event=start&uid=[uid]&adid=" + URLEncoder.encode(prerollVast.getAds().get(0).getId(), "utf-8") + "&type=preroll&adsystem=" + URLEncoder.encode(prerollVast.getAds().get(0).getInLine().getSystem(), "utf-8") + "&zone=" + URLEncoder.encode(sidMap.get(zoneType).getHost(), "utf-8") + "&timestamp=" + timestamp;
                                startList.add(new URI(startLogURI));
                                // Add event if not present
                                List<URI> completeList = adEventMap.get("complete");
                                if (completeList == null) {
                                    completeList = new LinkedList<URI>();
                                    adEventMap.put("complete", completeList);
                                }
                                String completeURI = ((AppActivity) getContext()).getServer() + "/logging/ad.php?event=complete&uid=[uid]&type=preroll&adsystem=" + URLEncoder.encode(prerollVast.getAds().get(0).getInLine().getSystem(), "utf-8") + "&zone=" + URLEncoder.encode(sidMap.get(zoneType).getHost() == null ? "" : sidMap.get(zoneType).getHost(), "utf-8") + "&adid=" + URLEncoder.encode(prerollVast.getAds().get(0).getId(), "utf-8") + "&timestamp=" + timestamp;
                                completeList.add(new URI(completeURI));
                                // Add event if not present
                                List<URI> closeList = adEventMap.get("close");
                                if (closeList == null) {
                                    closeList = new LinkedList<URI>();
                                    adEventMap.put("close", closeList);
                                }
                                String closeURI = ((AppActivity) getContext()).getServer() + "/logging/ad.php?event=close&percentage=[percent]&uid=[uid]&type=preroll&adsystem=" + URLEncoder.encode(prerollVast.getAds().get(0).getInLine().getSystem(), "utf-8") + "&zone=" + URLEncoder.encode(sidMap.get(zoneType).getHost() == null ? "" : sidMap.get(zoneType).getHost(), "utf-8") + "&adid=" + URLEncoder.encode(prerollVast.getAds().get(0).getId(), "utf-8") + "&timestamp=" + timestamp;
                                closeList.add(new URI(closeURI));
                                URI prerollAbortURI = new URI(((AppActivity) getContext()).getServer() + "/logging/ad.php?event=abort&uid=[uid]&type=preroll&adsystem=" + URLEncoder.encode(prerollVast.getAds().get(0).getInLine().getSystem(), "utf-8") + "&zone=" + URLEncoder.encode(sidMap.get(zoneType).getHost() == null ? "" : sidMap.get(zoneType).getHost(), "utf-8") + "&adid=" + URLEncoder.encode(prerollVast.getAds().get(0).getId(), "utf-8") + "&timestamp=" + timestamp);
                                abortList.clear();
                                abortList.add(prerollAbortURI);
                            }
                            ((AppActivity) getContext()).runOnUiThread(new Runnable() {
                                public void run() {
                                    // The new view starts 1 pixel tall and ad-wide, and stays
                                    // hidden until onLoad sizes it and animates it in.
                                    nextView.getLayoutParams().height = 1;
                                    nextView.getLayoutParams().width = nextView.getAdWidth();
                                    // Audio prerolls and showOnLoad ads are revealed through
                                    // runOnLoadOnUIThread once their URL has loaded. Other ads
                                    // must call ad.onLoad from their own script.
                                    if ((audioUrlMap.size() > 0 && zoneType == ZoneType.PREROLL) || showOnLoad) {
                                        nextView.setOnUrlLoadedListener(new BellemexWebView.OnUrlLoadedListener() {
                                            public void onUrlLoaded() {
                                                runOnLoadOnUIThread(nextView);
                                            }
                                        });
                                    } else {
                                        // Report no ad when the ad has not shown itself within 10 seconds
                                        nextView.setOnUrlLoadedListener(null);
                                        // Unless onLoad cancels it first, this timer logs noad and
                                        // reports no ad after 10000 ms.
                                        adTimeoutTimer = new Timer();
                                        adTimeoutTimer.schedule(new TimerTask() {
                                            public void run() {
                                                insertAdEvent("noad");
                                                runOnNoAdOnUIThread();
                                            }
                                        }, 10000);
                                    }
                                    // Expand height starts at 0, so onLoad plays the plain
                                    // in-animation unless the page calls expand while still
                                    // loading, which stores a height here.
                                    nextView.resetOnLoad();
                                    nextView.setExpandHeight(0);

                                    // Set the initial scale depending on the display width
                                    nextView.setInitialScale(nextView.getAdScale());

                                    // An audio preroll shows the VAST banner page by URL. Every
                                    // other ad loads the rewritten html directly, with no base
                                    // URL.
                                    if (audioUrlMap.size() > 0 && zoneType == ZoneType.PREROLL) {
                                        // Audio preroll
											try {
												String url = prerollVast.getPrerollURI().getBannerUri().toURL().toExternalForm();
												nextView.loadUrl(url);
											} catch (MalformedURLException e) {
                                                // A malformed banner URL clears both loading flags
                                                // and falls back to no ad with the 60-second error
                                                // interval.
                                                adState.setLoading(false);
												e.printStackTrace();
												updateFrequency = UPDATE_FREQUENCY_ON_ERROR;
                                                insertAdEvent("noad");
												runOnNoAdOnUIThread();
											}
                                    } else {
                                        // HTML ad
                                        nextView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                                    }
                                }
                            });
                        }
                    } catch (final Exception e) {
                        // Any failure in fetching, parsing or building URIs ends as no ad with the
                        // 60-second error interval. Only socket and connect timeouts also log the
                        // timeout event.
                        e.printStackTrace();
                        updateFrequency = UPDATE_FREQUENCY_ON_ERROR;
                        runOnNoAdOnUIThread();
                        if (e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException) {
                            insertAdEvent("timeout");
                        }
                    }
                }
            }
        }, "AdRequest").start();
    }

    /**
     * Run onLoad on UI Thread.
     *
     * @param nextWebView
     *            next WebView.
     */
    protected final void runOnLoadSizeOnUIThread(
            final BellemexWebView nextWebView) {
        // Second half of the ready signal started by ad.onLoad(). The injected script measures the
        // page and calls back into onLoad(String, String) through the ad interface, which sizes
        // and shows the view.
        handler.post(new Runnable() {
            public void run() {
                nextWebView
                        .loadUrl("javascript:ad.onLoad(document.getElementsByTagName('html')[0].scrollWidth,document.getElementsByTagName('html')[0].scrollHeight);");
            }
        });
    }

    /**
     * Create a web view.
     *
     * @return Web view.
     */
    private BellemexWebView createWebView(int id) {
        // Each view exposes this object to its page as the JavaScript global ad. That is how the
        // rewritten SDK markers reach expand, collapse, close, onNoAd, onLoad and the media
        // methods.
        BellemexWebView newWebView = new BellemexWebView(getContext());
        newWebView.addJavascriptInterface(this, "ad");
        newWebView.setVisibility(View.GONE);
        newWebView.setId(id);
        newWebView.setClickable(true);
        // Default transitions slide in from the parent's right edge and out to the left over one
        // second; handle may replace them per ad.
        newWebView.setInAnimation(getAnimation("left", true, false));
        newWebView.setOutAnimation(getAnimation("right", false, false));
        newWebView.setAdClickListener(this);
        return newWebView;
    }

    @Override
    protected void handle(JSONObject adResponse) throws JSONException {
        // Runs on the request thread. After super.handle it resets per-ad state on nextWebView,
        // reads timing, sizing and animations from the JSON, and rewrites SDK marker comments in
        // html into calls on the ad interface.
        super.handle(adResponse);
        // The media maps and the preroll list are cleared because they are refilled from this
        // response only.
        audioUrlMap.clear();
        videoUrlMap.clear();
        nextWebView.clearPrerollURIs();

        // A missing updateFrequency means 0, which makes startUpdateTimer ask for the next ad at
        // once.
        updateFrequency = adResponse.optInt("updateFrequency", 0);
        if (adResponse.has("showTime")) {
            showTime = adResponse.optInt("showTime", 0);
        } else {
            showTime = updateFrequency;
        }
        // showTime falls back to updateFrequency and is capped by it. Example: updateFrequency 60
        // with showTime 45 keeps 45, showTime 90 becomes 60, and a missing showTime becomes 60,
        // leaving no blank gap before the next request.
        showTime = Math.min(showTime, updateFrequency);
        // Set scale to 100%
        nextWebView.setAdWidth(320);
        nextWebView.setAdHeight(0);
        nextWebView.setMaxHeight(0);
        nextWebView.setResizeTopLimitFactor(1.0);
        // Reset default
        closable = true;
        // Per-ad flags return to their defaults before the response and the preroll comments can
        // change them.
        showOnLoad = true;
        if (adResponse.has("showonload")) {
            showOnLoad = adResponse.getBoolean("showonload");
        }
        nextWebView.setInAnimation(getAnimation("left", true, false));
        nextWebView.setOutAnimation(getAnimation("right", false, false));
        // The ad id feeds the impression, click and noad logging URIs built in requestAd.
        if (adResponse.has("adId")) {
            nextWebView.setCurrentAdId(adResponse.getString("adId"));
        }
        if (adResponse.has("inAnimation")) {
            // The name must start with a known type, and any text after it that contains fade adds
            // a fade. Example: leftfade slides in from the right while fading in, but fadeleft
            // does not match and the default slide stays. An outAnimation of zoomIn makes
            // getAnimation throw IllegalArgumentException out of handle, which requestAd's catch
            // turns into no ad.
            Matcher m = animationPattern.matcher(adResponse.getString("inAnimation"));
            if (m.matches()) {
                String animationType = m.group(1);
                boolean fade = m.group(0).contains("fade");
                Animation animation = getAnimation(animationType, true, fade);
                nextWebView.setInAnimation(animation);
            }
        }

        if (adResponse.has("outAnimation")) {
            Matcher m = animationPattern.matcher(adResponse.getString("outAnimation"));
            if (m.matches()) {
                String animationType = m.group(1);
                boolean fade = m.group(0).contains("fade");
                Animation animation = getAnimation(animationType, false, fade);
                nextWebView.setOutAnimation(animation);
            }
        }
        // Only pixel values are read: 250px sets height 250 and raises max height to at least 250.
        // Values without px, such as 100%, are ignored, and a non-numeric pixel value throws,
        // which ends the request as no ad.
        if (adResponse.has("adLayout")) {
            if (adResponse.getJSONObject("adLayout").has("height")) {
                String height = adResponse.getJSONObject("adLayout").getString("height");
                if (height.endsWith("px")) {
                    nextWebView.setAdHeight(Integer.parseInt(height.substring(0,
                            height.length() - 2)));
                    nextWebView.setMaxHeight(Math.max(nextWebView.getAdHeight(), nextWebView.getMaxHeight()));
                }
            }
            if (adResponse.getJSONObject("adLayout").has("width")) {
                String width = adResponse.getJSONObject("adLayout").getString("width");
                if (width.endsWith("px")) {
                    nextWebView.setAdWidth(Integer.parseInt(width.substring(0,
                            width.length() - 2)));
                }
            }
        }
        // An ad with no height is treated as a 48-pixel collapsed banner.
        if (nextWebView.getAdHeight() == 0) {
            nextWebView.setAdHeight(DEFAULT_COLLAPSE_HEIGHT);
        }
        // No code, no ad: the caller reports it
        if (html == null) {
            return;
        }
        // A bare expand marker grows the ad to 252, so max height is raised to cover it before
        // requestAd fits the ad to the display height.
        if (html.contains("/*SDK Expand*/")) {
            nextWebView.setMaxHeight(Math.max(DEFAULT_EXPAND_HEIGHT, nextWebView.getMaxHeight()));
        }
        // Bare markers become fixed calls: expand to 252, collapse to 48, close, onNoAd and
        // onLoad. Markers with parameters are left for the pattern loops below.
        html = html.replace("/*SDK Expand*/", "ad.expand("
                + DEFAULT_EXPAND_HEIGHT + ");");
        html = html.replace("/*SDK Collapse*/", "ad.collapse("
                + DEFAULT_COLLAPSE_HEIGHT + ");");
        html = html.replace("/*SDK Close*/", "ad.close();");
        html = html.replace("/*SDK Noad*/", "ad.onNoAd();");
        html = html.replace("/*SDK Show*/", "ad.onLoad();");
        AdManager adManager = AdManager.getInstance(getContext());
        // Placeholders in the page receive the device id, screen width and height, the
        // registration id (empty when unset) and the package name.
        html = html.replaceAll("\\*DEVICEID\\*", adManager.getDic().getUuid());
        html = html.replaceAll("\\*SCREENWIDTH\\*", adManager.getDic().getScreenWidth());
        html = html.replaceAll("\\*SCREENHEIGHT\\*", adManager.getDic().getScreenHeight());
        String appnetId = ((AppActivity) getContext()).getAppnetId();
		if (appnetId == null) {
			appnetId = "";
		}
        html = html.replaceAll("\\*REGISTRATIONID\\*", appnetId);
        html = html.replaceAll("\\*STOREID\\*", ((AppActivity) getContext()).getPackageName());

        // handle collapse event
        Matcher m = collapsePattern.matcher(html);
        while (m.find()) {
            String fullMatch = m.group(1);
            Matcher heightMatcher = heightPattern.matcher(fullMatch);
            if (heightMatcher.matches()) {
                int closeHeight = Integer.parseInt(heightMatcher.group(1));
                html = html.replace(fullMatch, "ad.collapse(" + closeHeight
                        + ");");
                // Update max height
                nextWebView.setMaxHeight(Math.max(closeHeight, nextWebView.getMaxHeight()));
            }
        }

        // handle expand event
        m = expandPattern.matcher(html);
        // The matcher walks html as it stood before the loop; each replace swaps every identical
        // marker at once, so later duplicates find nothing left to replace. Expand markers are
        // rewritten the same way as collapse markers, raising max height to the expand height.
        while (m.find()) {
            String fullMatch = m.group(1);
            Matcher heightMatcher = heightPattern.matcher(fullMatch);
            if (heightMatcher.matches()) {
                int expandHeight = Integer.parseInt(heightMatcher.group(1));
                html = html.replace(fullMatch, "ad.expand(" + expandHeight
                        + ");");
                // Update max height
                nextWebView.setMaxHeight(Math.max(expandHeight, nextWebView.getMaxHeight()));
                // Set collapsed height
                if (nextWebView.getAdHeight() == 0) {
                    nextWebView.setAdHeight(1);
                }
            }
        }

        try {
            // handle audio event
            m = audioPattern.matcher(html);
            while (m.find()) {
                String fullMatch = m.group(1);
                html = html.replace(fullMatch, "ad." + m.group(2) + "Audio('"
                        + m.group(3) + "');");
                audioUrlMap.put(m.group(3), null);
            }
            // contentObject.audio supplies the URI for each id from its src field, for example
            // contentObject.audio.intro.src for intro.
            if (adResponse.has("contentObject")
                    && (((JSONObject) adResponse.get("contentObject")).has("audio"))) {
                JSONObject audioMap = (JSONObject) ((JSONObject) adResponse
                        .get("contentObject")).get("audio");
                Iterator<String> audioEntries = audioMap.keys();
                while (audioEntries.hasNext()) {
                    String audioKey = audioEntries.next();
                    String urlString = (String) ((JSONObject) audioMap.get(audioKey))
                            .get("src");
                    audioUrlMap.put(audioKey, new URI(urlString));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure here, such as an unparsable src, is rethrown as JSONException, so
            // requestAd's catch turns it into no ad.
            throw new JSONException("Unable to initialize audio:"
                    + e.getMessage());
        }

        // handle video event
        try {
            m = videoPattern.matcher(html);
            // Video markers follow the audio scheme, becoming ad.playVideo or ad.pauseVideo calls
            // with their id registered in videoUrlMap.
            while (m.find()) {
                String fullMatch = m.group(1);
                html = html.replace(fullMatch, "ad." + m.group(2) + "Video('"
                        + m.group(3) + "');");
                videoUrlMap.put(m.group(3), null);
            }
            if (adResponse.has("contentObject")
                    && (((JSONObject) adResponse.get("contentObject")).has("video"))) {
                JSONObject videoMap = (JSONObject) ((JSONObject) adResponse
                        .get("contentObject")).get("video");
                Iterator<String> videoEntries = videoMap.keys();
                while (videoEntries.hasNext()) {
                    String videoKey = videoEntries.next();
                    String urlString = (String) ((JSONObject) videoMap.get(videoKey))
                            .get("src");
                    videoUrlMap.put(videoKey, new URI(urlString));
                }
            }
            // Verify if videos are allowed to display
            if (videoUrlMap.size() > 0 && !((AppActivity) getContext()).allowVideoAd()) {
                throw new JSONException("Can't play ad video while playing a video stream");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new JSONException("Unable to initialize video:"
                    + e.getMessage());
        }

        // handle calendar event
        try {
            // Calendar markers are removed from the page, and their URLs are not kept.
            m = calendarPattern.matcher(html);
            while (m.find()) {
                String fullMatch = m.group(1);
                html = html.replace(fullMatch, "");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw new JSONException("Unable to initialize calendar:"
                    + e.getMessage());
        }

        m = prerollPattern.matcher(html);
        // Each preroll comment yields one PrerollURI from space-separated key=value pairs, quotes
        // optional. Example: preroll url=A weight=3 closable=NO blacklist=4,7 gives weight 3 and
        // closable false, and is skipped when the app id is 4 or 7.
        while (m.find()) {
            try {
                String fullMatch = m.group(1);
                StringTokenizer pairTokenizer = new StringTokenizer(fullMatch, " ");
                boolean blackListed = false;
                String uri = null;
                String bannerUri = null;
                int weight = 1;
                while (pairTokenizer.hasMoreElements()) {
                    String pair = pairTokenizer.nextToken();
                    // A token without = makes indexOf return -1 and substring throw, and the catch
                    // below then drops the whole comment. A quoted value containing spaces is
                    // split into separate tokens.
                    String key = pair.substring(0, pair.indexOf("="));
                    String value = pair.substring(key.length() + 1);
                    key = key.trim();
                    value = value.trim();
                    if (value.startsWith("\"")) {
                        value = value.substring(1);
                    }
                    if (value.endsWith("\"")) {
                        value = value.substring(0, value.length() - 1);
                    }
                    if ("url".equals(key)) {
                        // url and bannerurl have their parameters filled by AdUtil from the sid
                        // URI stored on the view in requestAd.
                        value = AdUtil.replaceURIParameters(value, nextWebView.getSidUri(), (AppActivity)getContext());
                        uri = value;
                    }
                    if ("bannerurl".equals(key)) {
                        value = AdUtil.replaceURIParameters(value, nextWebView.getSidUri(), (AppActivity)getContext());
                        bannerUri = value;
                    } else if ("weight".equals(key)) {
                        weight = Integer.parseInt(value);
                    } else if ("blacklist".equals(key)) {
                        String[] items = value.split(",");
                        Set<String> blacklistIDs = new HashSet<String>(Arrays.asList(items));
                        if (blacklistIDs.contains(String.valueOf(((AppActivity) getContext()).getAppId()))) {
                            blackListed = true;
                        }
                    } else if ("closable".equals(key)) {
                        // closable writes the shared field, so it also applies to later preroll
                        // comments and to the VAST step in requestAd until something overwrites
                        // it.
                        closable = "YES".equals(value);
                    } else if ("closedelay".equals(key)) {
                        nextWebView.setClosedelay(Integer.parseInt(value));
                    }
                }
                // A blacklisted entry is dropped. An entry without url fails in new URI(null), and
                // the catch drops it too.
                if (!blackListed) {
                    nextWebView.addPrerollURI(new PrerollURI(new URI(uri), bannerUri == null ? null : new URI(bannerUri), closable, weight));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
	/*
		 * Remove latitude and longitude from tracking
		 */
            if (html.contains("/*SDK Latitude*/")
                            || html.contains("/*SDK Longitude*/")) {
                // Location markers are removed without substitution, so these markers never put
                // coordinates into the page.
                html = html.replaceAll("/\\*SDK Latitude\\*/", "");
                html = html.replaceAll("/\\*SDK Longitude\\*/", "");
            }
    }

    /**
     * Create animation.
     *
     * @param animationType
     *            Animation type.
     * @param in
     *            animation in: true or false.
     * @param fade
     *            combine with a fade animation.
     * @return Appropriate animation.
     */
    private Animation getAnimation(String animationType, boolean in, boolean fade) throws IllegalArgumentException {
        // Builds the in or out animation for a named type, with each branch setting its own
        // duration. Unknown names, zoomIn as an out-animation and zoomOut as an in-animation throw
        // IllegalArgumentException.
        Animation animation = null;
        if ("fast".equals(animationType)) {
            // fast: a 1 ms vertical slide, in from one own height below and out to one own height
            // above, so the change is effectively instant.
            if (in) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f);
            }
            animation.setDuration(1);
        } else if ("left".equals(animationType)) {
            // left: in from one parent width to the right, out to one parent width to the left,
            // over 1000 ms.
            if (in) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 1.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            }
            animation.setDuration(1000);
        } else if ("right".equals(animationType)) {
            // right: the mirror of left, in from the left edge and out to the right.
            if (in) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, -1.0f,
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_PARENT, 0.0f,
                        Animation.RELATIVE_TO_PARENT, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            }
            animation.setDuration(1000);
        } else if ("up".equals(animationType)) {
            // up: in from one own height below, out to one own height above.
            if (in) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f);
            }
            animation.setDuration(1000);
        } else if ("down".equals(animationType)) {
            // down: in from one own height above, out to one own height below.
            if (in) {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, -1.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f);
            } else {
                animation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
            }
            animation.setDuration(1000);
        } else if ("zoomIn".equals(animationType)) {
            // zoomIn grows from the centre over 500 ms.
            if (in) {
                animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            } else {
                throw new IllegalArgumentException("outAnimation may not be zoomIn");
            }
            animation.setDuration(500);
        } else if ("zoomOut".equals(animationType)) {
            if (in) {
                throw new IllegalArgumentException("outAnimation may not be zoomOut");
            } else {
                animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            }
            animation.setDuration(500);
        } else if ("rotateX".equals(animationType)) {
            // rotateX squeezes the width through the centre, accelerating when coming in and
            // decelerating when going out, which looks like a flip about the vertical axis.
            if (in) {
                animation = new ScaleAnimation(0.0f, 1.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setInterpolator(new AccelerateInterpolator(2.0f));
            } else {
                animation = new ScaleAnimation(1.0f, 0.0f, 1.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setInterpolator(new DecelerateInterpolator(2.0f));
            }
            animation.setDuration(500);
        } else if ("rotateY".equals(animationType)) {
            // rotateY does the same with the height.
            if (in) {
                animation = new ScaleAnimation(1.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setInterpolator(new AccelerateInterpolator(2.0f));
            } else {
                animation = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                animation.setInterpolator(new DecelerateInterpolator(2.0f));
            }
            animation.setDuration(500);
        }
        // Reached with null only for a name none of the branches knows.
        if (animation == null) {
            throw new IllegalArgumentException("Unknown animation "
                    + animationType);
        }

        // A fade runs alongside the movement in an AnimationSet with a shared interpolator and the
        // movement's duration. For example, a 1000 ms left slide fades from 0 to 1 over the same
        // 1000 ms.
        if (fade) {
            Animation fadeAnimation;
            if (in) {
                fadeAnimation = new AlphaAnimation(0.0f, 1.0f);
            } else {
                fadeAnimation = new AlphaAnimation(1.0f, 0.0f);
            }
            AnimationSet combinedAnimation = new AnimationSet(true);
            combinedAnimation.addAnimation(animation);
            combinedAnimation.setDuration(animation.getDuration());
            combinedAnimation.addAnimation(fadeAnimation);
            animation = combinedAnimation;
        }
        return animation;
    }

    /**
     * Start Timer.
     */
    @Override
    protected void onExecuteTimerTask() {
        // Runs when the show timer ends. The ad stays up for showTime seconds, then
        // startUpdateTimer hides it and waits out the rest of updateFrequency. Example: 60 and 40
        // give 40 s shown and 20 s until the next request; equal values give 0 and an immediate
        // request.
        startUpdateTimer(Math.max(0, updateFrequency - showTime));
    }

    /**
     * This method is called if no ad is received.
     */
    @JavascriptInterface
    public void onNoAd() {
        // Called from the page through the ad interface. The preroll flag is read before
        // setLoading(false) clears it.
        boolean prerollLoading = adState.isPrerollLoading();
        adState.setLoading(false);
        resetMedia();
        // A failed preroll falls back to a button ad request and restores the volume on a separate
        // thread.
        if (prerollLoading) {
            update(ZoneType.BUTTON);
            new Thread(new Runnable() {
                public void run() {
                    ((AppActivity)getContext()).raiseVolume();
                }
            }, "No ad raise volume").start();
        } else {
            // Show blank when no ad loaded
            webView1.setOnUrlLoadedListener(null);
            webView2.setOnUrlLoadedListener(null);
            // Both views are stopped, hidden and blanked, every in and out animation is cancelled
            // and reset, and the count returns to 0 so waitAnimation callers return. The expanded
            // flag is cleared last.
            handler.post(new Runnable() {
                public void run() {
                    webView1.stopLoading();
                    webView2.stopLoading();
                    webView1.setVisibility(GONE);
                    webView2.setVisibility(GONE);
                    webView1.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                    webView2.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                    currentWebView = null;
                    synchronized (animationLock) {
                        webView1.getInAnimation().cancel();
                        webView1.getInAnimation().reset();
                        webView1.getOutAnimation().cancel();
                        webView1.getOutAnimation().reset();
                        webView2.getInAnimation().cancel();
                        webView2.getInAnimation().reset();
                        webView2.getOutAnimation().cancel();
                        webView2.getOutAnimation().reset();
                        animationQueueCount = 0;
                        animationLock.notifyAll();
                    }
                    adState.setExpanded(false);
                }
            });
            // The next attempt waits updateFrequency seconds, which is 60 after an error. With 0,
            // startUpdateTimer asks for a new ad at once.
            new Thread(new Runnable() {
                public void run() {
                    startUpdateTimer(updateFrequency);
                }
            }).start();
        }
    }

    /**
     * This method is called when the webview has been loaded.
     */
    @JavascriptInterface
    public void onLoad() {
        // Measures nextWebView, the view most recently filled by requestAd, whichever page made
        // this call.
        runOnLoadSizeOnUIThread(nextWebView);
    }

    /**
     * Update ad size / show ad.
     *
     * @param width
     *            Width of the ad.
     * @param height
     *            Height of the ad.
	 */
    @JavascriptInterface
    public void onLoad(final String width, final String height) {
        // The page has shown itself, so the 10-second no-show timer is cancelled.
        if (adTimeoutTimer != null) {
            adTimeoutTimer.cancel();
            adTimeoutTimer = null;
        }
        if (!isShown()) {
            return;
        }
        // Both views are captured before the thread starts, and the work runs on that thread
        // because waitAnimation may block. The body runs only when the loaded view is not already
        // the current one, so repeated onLoad calls from the same page do nothing.
        final BellemexWebView nextView = nextWebView;
        final BellemexWebView currentView = currentWebView;
        new Thread(new Runnable() {
            public void run() {
                // Ignore multiple onloads
                if (currentView == null || nextView == null || !currentView.equals(nextView)) {
                    if (currentView != null) {
                        // Running transitions finish before the impression is logged and the new
                        // transition starts.
                        waitAnimation();
                    }
                    insertAdEvent("impression");
                    // The inherited transparent flag chooses between a clear and a black
                    // background.
                    if (transparent) {
                        nextView.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        nextView.setBackgroundColor(Color.BLACK);
                    }
                    // Preroll banners take the size their page reported and are fitted to the
                    // display. Example: a reported 320 × 250 at scale 100 on a 300-pixel display
                    // gives scale round(300 / 320 × 100) = 94, expand height round(250 × 94 / 100)
                    // = 235 and a layout width of 320 × 94 / 100 = 300.
                    if (nextView.getPrerollURIList().size() > 0) {
                        // Preroll ad: use the reported size and fit it to the display
                        nextView.setAdHeight(Integer.parseInt(height));
                        nextView.setAdWidth(Integer.parseInt(width));
                        // Expand height is at least 1 here, so unless the fitting below rounds it
                        // down to 0, the preroll banner takes the expand path in the transition.
                        nextView.setExpandHeight(Math.max(1, nextView.getAdHeight()));
                        if ((nextView.getAdWidth() * nextView.getAdScale() / 100) > displayWidth) {
                            int originalScale = nextView.getAdScale();
                            nextView.setAdScale((int) Math.round(((double) displayWidth / (double) nextView.getAdWidth()) * 100.0));
                            // Update expand height
                            nextView.setExpandHeight((int) Math.round(((double) nextView.getExpandHeight() * (double) nextView.getAdScale()) / (double) originalScale));
                        }
                        // Same display-height fit as in requestAd, applied here to the expand
                        // height.
                        if (displayHeight < getScaledHeight(nextView.getResizeTopLimitFactor(), nextView.getMaxHeight())) {
                            nextView.setResizeTopLimitFactor((double) displayHeight / getScaledHeight(nextView.getResizeTopLimitFactor(), nextView.getMaxHeight()));
                            nextView.setExpandHeight((int) (nextView.getExpandHeight() * nextView.getResizeTopLimitFactor()));
                            nextView.setAdScale((int) Math.round(nextView.getResizeTopLimitFactor() * nextView.getAdScale()));
                        }
                        // Override layout params for proper scaling
                        nextView.getLayoutParams().width = (Integer.parseInt(width) * nextView.getAdScale()) / 100;
                        handler.post(new Runnable() {
                            public void run() {
                                nextView.setInitialScale(nextView.getAdScale());
                            }
                        });
                    }
                    // Transition
                    if (currentView != null) {
                        // Three transitions follow. A visible current ad slides out first and the
                        // new one enters when that ends; a hidden current ad is replaced at once;
                        // with no current ad the new one enters directly.
                        if (currentView.getVisibility() == VISIBLE) {
                            currentView.getOutAnimation().setAnimationListener(
                                    new Animation.AnimationListener() {
                                        public void onAnimationStart(
                                                Animation animation) {
                                        }

                                        public void onAnimationRepeat(
                                                Animation animation) {
                                        }

                                        public void onAnimationEnd(
                                                Animation animation) {
                                            // When the old ad's out-animation ends it is hidden,
                                            // and the new view's entry is posted to the new view.
                                            currentView
                                                    .setVisibility(View.GONE);
                                            nextView.post(new Runnable() {
                                                public void run() {
                                                    synchronized (animationLock) {
                                                        // Releases the slot taken for the out-animation
                                                        // before the entry animation takes its own.
                                                        animationQueueCount--;
                                                        // A view with an expand height slides up from below
                                                        // to its scaled expand height; otherwise it plays
                                                        // its in-animation at ad height. Example: expand
                                                        // height 252 on a 720-pixel screen with factor 1.0
                                                        // is 567 pixels, so a view 1 pixel tall starts 566
                                                        // pixels down and rises over 625 ms.
                                                        if (nextView.getExpandHeight() != 0) {
                                                            Animation expand = createTranslateAnimation(getScaledHeight(nextView.getResizeTopLimitFactor(), nextView.getExpandHeight()) - nextView.getHeight(), 0);
                                                            expand.setAnimationListener(
                                                                new Animation.AnimationListener() {
                                                                    public void onAnimationStart(Animation animation) {
                                                                    }

                                                                    public void onAnimationRepeat(Animation animation) {
                                                                    }

                                                                    public void onAnimationEnd(Animation animation) {
                                                                        synchronized (animationLock) {
                                                                            // Only the end of the entry animation clears
                                                                            // buttonLoading, sets expanded and starts autoplay
                                                                            // media.
                                                                            adState.setButtonLoading(false);
                                                                            animationQueueCount--;
                                                                            animationLock.notifyAll();
                                                                        }
                                                                        adState.setExpanded(true);
                                                                        autoPlay();
                                                                    }
                                                                }
                                                            );
                                                            animationQueueCount++;
                                                            getLayoutParams().height = LayoutParams.FILL_PARENT;
                                                            requestLayout();
                                                            nextView.setVisibility(VISIBLE);
                                                            nextView.getLayoutParams().height = getScaledHeight(nextView.getResizeTopLimitFactor(), nextView.getExpandHeight());
                                                            nextView.requestLayout();
                                                            nextView.startAnimation(expand);
                                                        } else {
                                                            nextView.getLayoutParams().height = nextView.getAdHeight();
                                                            // A height of 1 or less is an empty ad: it is made
                                                            // invisible without animation, and buttonLoading is
                                                            // cleared at once.
                                                            if (nextView.getAdHeight() > 1) {
                                                                nextView.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                                                                        public void onAnimationStart(Animation animation) {
                                                                        }

                                                                        public void onAnimationRepeat(Animation animation) {
                                                                        }

                                                                        public void onAnimationEnd(Animation animation) {
                                                                            getLayoutParams().height = LayoutParams.FILL_PARENT;
                                                                            requestLayout();
                                                                            synchronized(animationLock) {
                                                                                adState.setButtonLoading(false);
                                                                                animationQueueCount--;
                                                                                animationLock.notifyAll();
                                                                            }
                                                                            autoPlay();
                                                                        }});
                                                                getLayoutParams().height = nextView.getAdHeight();
                                                                requestLayout();
                                                                animationQueueCount++;
                                                                nextView.setVisibility(VISIBLE);
                                                                nextView.startAnimation(nextView.getInAnimation());
                                                            } else {
                                                                // Empty ad
                                                                nextView.setVisibility(INVISIBLE);
                                                                adState.setButtonLoading(false);
                                                            }
                                                        }
                                                        // The old view's page is replaced with an empty one
                                                        // and its load listener removed.
                                                        nextView.bringToFront();
                                                        currentView.setOnUrlLoadedListener(null);
                                                        currentView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                                                    }
                                                }
                                            });
                                        }
                                    }
                            );
                            synchronized (animationLock) {
                                // A view cancelled by a preroll pre-emption is never shown; the
                                // out-animation is counted and started only if the view was not
                                // cancelled.
                                if (nextView.isCancelled()) {
                                    return;
                                }
                                animationQueueCount++;
                                handler.post(new Runnable() {
                                    public void run() {
                                        // The container is pinned to the old ad's height during
                                        // the slide, and the animation end sets it back to
                                        // FILL_PARENT.
                                        getLayoutParams().height = currentView.getHeight();
                                        requestLayout();
                                        currentView.startAnimation(currentView.getOutAnimation());
                                    }
                                });
                            }
                        } else {
                            // Already hidden
                            synchronized (animationLock) {
                                if (nextView.isCancelled()) {
                                    return;
                                }
                                // Same entry logic as after a slide-out, started right away
                                // because nothing visible has to leave first.
                                if (nextView.getExpandHeight() != 0) {
                                    final Animation expand = createTranslateAnimation(getScaledHeight(nextView.getResizeTopLimitFactor(), nextView.getExpandHeight()) - nextView.getHeight(), 0);
                                    expand.setAnimationListener(
                                        new Animation.AnimationListener() {
                                            public void onAnimationStart(Animation animation) {
                                            }
                                            public void onAnimationRepeat(Animation animation) {
                                            }
                                            public void onAnimationEnd(Animation animation) {
                                                synchronized (animationLock) {
                                                    adState.setButtonLoading(false);
                                                    animationQueueCount--;
                                                    animationLock.notifyAll();
                                                }
                                                adState.setExpanded(true);
                                                // On this path the expanded height is set on the
                                                // view again when the slide ends.
                                                nextView.getLayoutParams().height = getScaledHeight(nextView.getResizeTopLimitFactor(), nextView.getExpandHeight());
                                                nextView.requestLayout();
                                                autoPlay();
                                            }
                                        }
                                    );
                                    animationQueueCount++;
                                    handler.post(new Runnable() {
                                        public void run() {
                                            getLayoutParams().height = LayoutParams.FILL_PARENT;
                                            requestLayout();
                                            nextView.setVisibility(VISIBLE);
                                            nextView.getLayoutParams().height = getScaledHeight(nextView.getResizeTopLimitFactor(), nextView.getExpandHeight());
                                            nextView.requestLayout();
                                            nextView.startAnimation(expand);
                                        }
                                    });
                                } else {
                                    nextView.getLayoutParams().height = nextView.getAdHeight();
                                    if (nextView.getAdHeight() > 1) {
                                        nextView.getInAnimation().setAnimationListener(new Animation.AnimationListener() {
                                            public void onAnimationStart(Animation animation) {
                                            }

                                            public void onAnimationRepeat(Animation animation) {
                                            }

                                            public void onAnimationEnd(Animation animation) {
                                                getLayoutParams().height = LayoutParams.FILL_PARENT;
                                                requestLayout();
                                                synchronized(animationLock) {
                                                    adState.setButtonLoading(false);
                                                    animationQueueCount--;
                                                    animationLock.notifyAll();
                                                }
                                                autoPlay();
                                            }});
                                        animationQueueCount++;
                                        handler.post(new Runnable() {
                                            public void run() {
                                                getLayoutParams().height = nextView.getAdHeight();
                                                requestLayout();
                                                nextView.setVisibility(VISIBLE);
                                                nextView.startAnimation(nextView.getInAnimation());
                                            }
                                        });
                                    } else {
                                        // Empty ad
                                        adState.setButtonLoading(false);
                                        handler.post(new Runnable() {
                                            public void run() {
                                                nextView.setVisibility(INVISIBLE);
                                            }
                                        });
                                    }
                                }
                                // Views are touched on the UI thread only
                                handler.post(new Runnable() {
                                    public void run() {
                                        nextView.bringToFront();
                                    }
                                });
                            }

                        }
                    } else {
                        // Try to hide the webview
                        final BellemexWebView currentView = currentWebView;
                        // The captured currentView was null, so this re-reads currentWebView,
                        // which another thread may have set since; if it is set, that view is
                        // hidden.
                        if (currentView != null) {
                            handler.post(new Runnable() {
                                public void run() {
                                    currentView.setVisibility(View.GONE);
                                }
                            });
                        }
                        if (nextView.getExpandHeight() != 0) {
                            final Animation expand = createTranslateAnimation(getScaledHeight(nextView.getResizeTopLimitFactor(), nextView.getExpandHeight()) - nextView.getHeight(), 0);
                            expand.setAnimationListener(
                                new Animation.AnimationListener() {
                                    public void onAnimationStart(Animation animation) {
                                    }

                                    public void onAnimationRepeat(Animation animation) {
                                    }

                                    public void onAnimationEnd(Animation animation) {
                                        synchronized (animationLock) {
                                            adState.setButtonLoading(false);
                                            animationQueueCount--;
                                            animationLock.notifyAll();
                                        }
                                        adState.setExpanded(true);
                                        autoPlay();
                                    }
                                }
                            );
                            animationQueueCount++;
                            handler.post(new Runnable() {
                                public void run() {
                                    getLayoutParams().height = LayoutParams.FILL_PARENT;
                                    requestLayout();
                                    nextView.setVisibility(VISIBLE);
                                    nextView.getLayoutParams().height = getScaledHeight(nextView.getResizeTopLimitFactor(), nextView.getExpandHeight());
                                    nextView.requestLayout();
                                    nextView.startAnimation(expand);
                                }
                            });
                        } else {
                            nextView.getLayoutParams().height = nextView.getAdHeight();
                            if (nextView.getAdHeight() > 1) {
                                nextView.getInAnimation().setAnimationListener(
                                    new Animation.AnimationListener() {
                                        public void onAnimationStart(Animation animation) {
                                        }

                                        public void onAnimationRepeat(Animation animation) {
                                        }

                                        public void onAnimationEnd(Animation animation) {
                                            getLayoutParams().height = LayoutParams.FILL_PARENT;
                                            requestLayout();
                                            synchronized(animationLock) {
                                                adState.setButtonLoading(false);
                                                animationQueueCount--;
                                                animationLock.notifyAll();
                                            }
                                            autoPlay();
                                        }}
                                    );
                                animationQueueCount++;
                                handler.post(new Runnable() {
                                    public void run() {
                                        getLayoutParams().height = nextView.getAdHeight();
                                        requestLayout();
                                        nextView.setVisibility(VISIBLE);
                                        nextView.startAnimation(nextView.getInAnimation());
                                    }
                                });
                            } else {
                                // Empty ad
                                adState.setButtonLoading(false);
                                handler.post(new Runnable() {
                                    public void run() {
                                        nextView.setVisibility(INVISIBLE);
                                    }
                                });
                            }
                        }
                        // Views are touched on the UI thread only
                        handler.post(new Runnable() {
                            public void run() {
                                nextView.bringToFront();
                            }
                        });
                    }
                    // The nextWebView field is read here rather than the captured nextView.
                    // startTimer creates no timer when showTime is 0 or less.
                    currentWebView = nextWebView;
                    startTimer(showTime);
                }
            }
        }).start();
    }

    /**
     * Expand the webview.
     *
     * @param height
     */
    @JavascriptInterface
    public void expand(int height) {
        // While a new ad loads, the height is stored on the loading view, and onLoad uses it when
        // the view is shown.
        synchronized (animationLock) {
            if (adState.isLoading()) {
                // Wait for next webview
                nextWebView.setExpandHeight(height);
                return;
            }
        }
        final int newHeight = height;
        final BellemexWebView webView = currentWebView;
        handler.post(new Runnable() {
            public void run() {
                // Ignored if the current view changed or went away before the posted step ran.
                if (webView != null && webView == currentWebView) {
                    insertAdEvent("expand");
                    // Slides up from the difference between the scaled new height and the current
                    // height to 0, while the view takes the new height. Example: a 108-pixel
                    // banner on a 720-pixel screen expanding to 252 becomes 567 pixels tall and
                    // starts 459 pixels down.
                    final Animation expand = createTranslateAnimation(
                            getScaledHeight(webView.getResizeTopLimitFactor(), newHeight) - webView.getHeight(), 0);
                    expand.setAnimationListener(
                        new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }
                            public void onAnimationRepeat(Animation animation) {
                            }
                            public void onAnimationEnd(Animation animation) {
                                synchronized (animationLock) {
                                    animationQueueCount--;
                                    animationLock.notifyAll();
                                }
                                // expanded holds off timed updates in AdState until collapse,
                                // close or hideAd clears it.
                                adState.setExpanded(true);
                            }
                        }
                    );
                    webView.setVisibility(View.VISIBLE);
                    webView.getLayoutParams().height = getScaledHeight(webView.getResizeTopLimitFactor(), newHeight);
                    getLayoutParams().height = LayoutParams.FILL_PARENT;
                    requestLayout();
                    animationQueueCount++;
                    webView.startAnimation(expand);
                    webView.bringToFront();
                }
            }
        });
    }

    /**
     * Close ad.
     */
    @JavascriptInterface
    public void close() {
        final BellemexWebView currentView = currentWebView;
        handler.post(new Runnable() {
            public void run() {
                // Playing media is stopped with the volume restored, and the preroll's close or
                // abort is logged.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) {
                        closeMediaAd(true);
                    }
                }
                resetMedia();
                // The current ad slides out only after earlier animations end, and only if it is
                // still current then.
                waitAnimation();
                // Already blanked or replaced: nothing of this ad is left to close
                if (currentView != null && currentView == currentWebView) {
                    currentView.getOutAnimation().setAnimationListener(
                        new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                getLayoutParams().height = LayoutParams.FILL_PARENT;
                                requestLayout();
                                synchronized (animationLock) {
                                    // When the slide ends, both views are hidden and blanked, the
                                    // current view is cleared and expanded is reset, which may run
                                    // a pending out or update in AdState.
                                    webView1.setVisibility(View.GONE);
                                    webView2.setVisibility(View.GONE);
                                    webView1.setOnUrlLoadedListener(null);
                                    webView1.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                                    webView2.setOnUrlLoadedListener(null);
                                    webView2.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                                    currentWebView = null;
                                    animationQueueCount--;
                                    animationLock.notifyAll();
                                    adState.setExpanded(false);
                                }
                            }
                        }
                    );
                    synchronized (animationLock) {
                        getLayoutParams().height = currentView.getHeight();
                        requestLayout();
                        animationQueueCount++;
                        currentView.startAnimation(currentView.getOutAnimation());
                    }
                }
            }
        });
    }

    /**
     * Collapse ad.
     *
     * @param collapseHeight
     *            height after collapsing.
     */
    @JavascriptInterface
    public void collapse(int collapseHeight) {
        // The view is captured at call time. If none is current, the dereference inside throws and
        // the empty catch drops the call.
        final BellemexWebView collapsingView = currentWebView;
        final int newHeight = collapseHeight;
        handler.post(new Runnable() {
            public void run() {
                try {
                    insertAdEvent("collapse");
                    // Slides down by the height lost, then sets the new height when it ends.
                    // Example: a 567-pixel view collapsing to 48 on a 720-pixel screen (108
                    // pixels) moves 459 pixels down.
                    final Animation collapse = createTranslateAnimation(
                            0, collapsingView.getHeight() - getScaledHeight(collapsingView.getResizeTopLimitFactor(), newHeight));
                    collapse.setAnimationListener(
                        new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                collapsingView.clearAnimation();
                                int height = getScaledHeight(collapsingView.getResizeTopLimitFactor(), newHeight);
                                collapsingView.getLayoutParams().height = height;
                                collapsingView.requestLayout();
                                // A collapse to 0 hides the view entirely.
                                if (height == 0) {
                                    collapsingView.setVisibility(View.GONE);
                                }
                                // Clearing expanded lets a pending out-animation or update run.
                                adState.setExpanded(false);
                                synchronized (animationLock) {
                                    animationQueueCount--;
                                    animationLock.notifyAll();
                                }
                            }
                        }
                    );
                    synchronized (animationLock) {
                        animationQueueCount++;
                        collapsingView.startAnimation(collapse);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Start the update timer.
     *
     * @param updateFrequency
     *            new update frequency.
     */
    private void startUpdateTimer(int updateFrequency) {
        // 0 asks for the next ad at once, subject to AdState. Any other value sends the current ad
        // out now and requests the next one after that many seconds; for example, 60 waits 60000
        // ms. The parameter shadows the field.
        if (updateFrequency == 0) {
            adState.triggerUpdate();
        } else {
            // Out (blocking until all animations are executed)
            adState.triggerOut();
            timer = new Timer(TAG);
            if (timerTask != null) {
                timerTask.cancel();
            }
            // The task nulls the inherited timer before asking AdState for an update, so a later
            // startTimer can create a new one.
            timerTask = new TimerTask() {
                public void run() {
                    timer = null;
                    adState.triggerUpdate();
                }
            };
            timer.schedule(timerTask, updateFrequency * 1000L);
        }
    }

    /**
     * Hide the current ad.
     */
    public void hideAd() {
        // Playing media is stopped first, with the volume raised and a preroll's close or abort
        // logged.
        if (adState.isPlaying() && mediaPlayer != null && mediaPlayer.isPlaying()) {
            closeMediaAd(true);
        }
        resetMedia();
        if (currentWebView != null) {
            final BellemexWebView currentView = currentWebView;
            handler.post(new Runnable() {
                public void run() {
                    currentView.stopLoading();
                }
            });
            // Both loading flags are cleared before the slide.
            adState.setLoading(false);
            synchronized (animationLock) {
                // waitAnimation is entered while holding animationLock. Its wait releases the
                // monitor, so animation ends on other threads can still take the lock.
                waitAnimation();
                // Slides the ad down by its own height over 750 ms.
                final TranslateAnimation hideAnimation = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f);
                hideAnimation.setDuration(750);
                hideAnimation
                        .setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationStart(Animation animation) {
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationEnd(Animation animation) {
                                getLayoutParams().height = LayoutParams.FILL_PARENT;
                                requestLayout();
                                synchronized (animationLock) {
                                    currentView.setVisibility(View.GONE);
                                    currentView.getLayoutParams().height = 0;
                                    currentView.setOnUrlLoadedListener(null);
                                    currentView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                                    animationQueueCount--;
                                    animationLock.notifyAll();
                                    adState.setExpanded(false);
                                }
                            }
                        });
                animationQueueCount++;
                handler.post(new Runnable() {
                    public void run() {
                        // A view with no height, not visible, or inside a gone container is not
                        // animated. Both views are then reset directly and the slot is released
                        // without an animation.
                        if (currentView.getHeight() != 0 && currentView.getVisibility() == VISIBLE && getVisibility() != GONE) {
                            currentView.startAnimation(hideAnimation);
                        } else {
                            synchronized (animationLock) {
                                // remove animations
                                webView1.clearAnimation();
                                webView2.clearAnimation();
                                // make invisible
                                webView1.setVisibility(View.GONE);
                                webView2.setVisibility(View.GONE);
                                webView1.getLayoutParams().height = 0;
                                webView2.getLayoutParams().height = 0;
                                // stop loading
                                webView1.setOnUrlLoadedListener(null);
                                webView1.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                                webView2.setOnUrlLoadedListener(null);
                                webView2.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                                adState.setLoading(false);
                                animationQueueCount--;
                                animationLock.notifyAll();
                                adState.setExpanded(false);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Wait for the animation to be executed.
     */
    public void waitAnimation() {
        // Blocks the caller until animationQueueCount drains to 0, and returns at once when this
        // widget is not visible or not shown.
        if (getVisibility() != VISIBLE || !isShown()) {
            // Don't care
            return;
        }
        synchronized (animationLock) {
            // With nothing queued and no animation on either view, the count is set to 0 and the
            // call returns.
            if (animationQueueCount <= 0 && webView1.getAnimation() == null && webView2.getAnimation() == null) {
                animationQueueCount = 0;
                return;
            }
            // Animation in progress
            while (true) {
                if (animationQueueCount < 0) {
                    animationQueueCount = 0;
                }
                if (animationQueueCount == 0) {
                    break;
                }
                try {
                    // Waits in 200 ms slices. Once neither view has an animation the count is
                    // forced to 0. An animation not yet started on a zero-height view is cleared,
                    // so the next slice can see both views free and end the loop.
                    animationLock.wait(200);
                    if (webView1.getAnimation() == null && webView2.getAnimation() == null) {
                        animationQueueCount = 0;
                        break;
                    }
					// Cleanup enqueued animations that can't have started
                    Animation animation1 = webView1.getAnimation();
                    if (animation1 != null && !animation1.hasStarted() && webView1.getHeight() == 0) {
                        webView1.clearAnimation();
                    }
                    Animation animation2 = webView2.getAnimation();
                    if (animation2 != null && !animation2.hasStarted() && webView2.getHeight() == 0) {
                        webView2.clearAnimation();
                    }
                } catch (InterruptedException e) {
                    // An interrupt is printed, and the loop keeps waiting.
                    e.printStackTrace();
                }
			}
        }
    }

    /**
     * Autoplay videos/audios.
     */
    private void autoPlay()
    {
        // Play the new audios and videos
        for (String audioId : audioUrlMap.keySet()) {
            // Only the autoPlay entries, which requestAd fills from VAST media, start without a
            // tap. Each plays on its own thread without the loading indicator.
            if ("autoPlay".equals(audioId)) {
                new Thread(new Runnable() {
                    public void run() {
                        playAudio("autoPlay", false);
                    }
                }).start();
            }
        }
        for (String videoId : videoUrlMap.keySet()) {
            if ("autoPlay".equals(videoId)) {
                new Thread(new Runnable() {
                    public void run() {
                        playVideo("autoPlay", false);
                    }
                }).start();
            }
        }
    }

    /**
     * Play audio.
     */
    @JavascriptInterface
    public void playAudio(final String audioId) {
        // Page entry point: the player is set up on a new thread, with the loading indicator
        // shown.
        new Thread(new Runnable() {
            public void run() {
                playAudio(audioId, true);
            }
        }).start();
    }

    /**
     * Play audio.
     */
    private void playAudio(final String audioId, final boolean showProgress) {
        // A new track cancels the progress updates of the previous one.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (showProgress) {
            ((AppActivity)getContext()).getUiState().setAdLoading(true);
        }
        // When audio is already playing, the player is reset while audioWaiting keeps onCompletion
        // and onError from tearing everything down. After up to one second waiting on adState, the
        // method runs again and takes the fresh-start branch.
        if (adState.isAudioPlaying()) {
            // Reuse audio player
            new Thread(new Runnable() {
                public void run() {
                    synchronized (adState) {
                        if (mediaPlayer == null) {
                            adState.setAudioPlaying(false);
                        } else {
                            // Set status to 'waiting'
                            adState.setAudioWaiting(true);
                            if (mediaPlayer != null) {
                                mediaPlayer.reset();
                            }
                            adState.setAudioPlaying(false);
                            try {
                                adState.wait(1000);
                                playAudio(audioId, showProgress);
                            } catch (InterruptedException e) {
                            }
                        }
                    }
                }
            }).start();
        } else {
            // Recreated with the same listeners if resetMedia, release or detach freed it.
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setOnPreparedListener(this);
                mediaPlayer.setOnCompletionListener(this);
                mediaPlayer.setOnVideoSizeChangedListener(this);
                mediaPlayer.setVolume(1.0f, 1.0f);
            }
            adState.setAudioWaiting(false);
            adState.setAudioPlaying(true);
            // The URL is null for an id named in the page without a contentObject source; the
            // dereference then throws, and the catch only prints it.
            URI audioUrl = audioUrlMap.get(audioId);
            try {
                VastRetriever.getInstance((AppActivity) getContext()).abort();
            } catch (Exception e) {
            }
            try {
                // A preroll plays from the cached file when getPrerollFile returns one, otherwise
                // it streams from the URL.
                if (adState.isPrerollLoading()) {
                    File file = ((AppActivity)getContext()).getPrerollFile(audioUrl);
                    if (file != null) {
                        FileInputStream fis = new FileInputStream(file);
                        try {
                            mediaPlayer.setDataSource(fis.getFD());
                        } finally {
                            // The stream can be closed once setDataSource has taken the
                            // descriptor.
                            fis.close();
                        }
                    } else {
                        mediaPlayer.setDataSource(audioUrl.toString());
                    }
                } else {
                    mediaPlayer.setDataSource(audioUrl.toString());
                }
                // Playback begins in onPrepared.
                mediaPlayer.prepareAsync();
                // Fade volume if controlled via timer
                if (adState.isPrerollLoading()) {
                    ((AppActivity)getContext()).fadeVolume();
                    ((AppActivity)getContext()).pauseStreaming();
                    // State moves from preroll loading to preroll playing with no events logged
                    // yet (lastPrerollEvent -1), and the 8-second timeout starts; onPrepared
                    // cancels it.
                    adState.setPrerollPlaying(true);
                    adState.setPrerollLoading(false);
                    lastPrerollEvent = -1;
                    // On timeout the preroll is abandoned: media is reset, streaming and volume
                    // are restored, timeout is logged and a button ad is requested.
                    TimerTask timeoutTimerTask = new TimerTask() {
                        public void run() {
                            adState.setPrerollLoading(false);
                            adState.setPrerollPlaying(false);
                            prerollTimeoutTimer = null;
                            resetMedia();
                            ((AppActivity)getContext()).resumeStreaming();
                            ((AppActivity)getContext()).raiseVolume();
                            ((AppActivity)getContext()).getUiState().setAdLoading(false);
                            insertAdEvent("timeout");
                            update(ZoneType.BUTTON);
                        }
                    };
                    prerollTimeoutTimer = new Timer();
                    prerollTimeoutTimer.schedule(timeoutTimerTask, PREROLL_TIMEOUT);
                } else {
                    adState.setAudioPlaying(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Play video.
     */
    @JavascriptInterface
    public void playVideo(final String videoId) {
        new Thread(new Runnable() {
            public void run() {
                playVideo(videoId, true);
            }
        }).start();
    }

    /**
     * Play video.
     */
    private void playVideo(String videoId, boolean showProgress) {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        if (showProgress) {
            ((AppActivity)getContext()).getUiState().setAdLoading(true);
        }
        // Recreated here too when a previous reset or release left no player.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setVolume(1.0f, 1.0f);
        }
        URI videoUrl = videoUrlMap.get(videoId);
        try {
            VastRetriever.getInstance((AppActivity) getContext()).abort();
        } catch (Exception e) {
        }
        try {
            // Display the ad surface
            mediaPlayer.setDisplay(((AppActivity)getContext()).getAdSurface());
            // Video renders onto the app's ad surface, and the screen stays on while it plays.
            mediaPlayer.setScreenOnWhilePlaying(true);
            // Cached file or stream, as in playAudio.
            if (adState.isPrerollLoading()) {
                File file = ((AppActivity)getContext()).getPrerollFile(videoUrl);
                if (file != null) {
                    FileInputStream fis = new FileInputStream(file);
                    try {
                        mediaPlayer.setDataSource(fis.getFD());
                    } finally {
                        fis.close();
                    }
                } else {
                    mediaPlayer.setDataSource(videoUrl.toString());
                }
            } else {
                mediaPlayer.setDataSource(videoUrl.toString());
            }
            mediaPlayer.prepareAsync();
            // Fade volume if controlled via timer
            if (adState.isPrerollLoading()) {
                ((AppActivity)getContext()).fadeVolume();
                ((AppActivity)getContext()).pauseStreaming();
                adState.setPrerollPlaying(true);
                adState.setPrerollLoading(false);
                lastPrerollEvent = -1;
                TimerTask timeoutTimerTask = new TimerTask() {
                    public void run() {
                        // The video timeout also detaches the surface and hides the ad view.
                        if (mediaPlayer != null) {
                            mediaPlayer.setDisplay(null);
                        }
                        adState.setPrerollLoading(false);
                        adState.setPrerollPlaying(false);
                        prerollTimeoutTimer = null;
                        resetMedia();
                        ((AppActivity) getContext()).hideAdView();
                        ((AppActivity)getContext()).resumeStreaming();
                        ((AppActivity)getContext()).raiseVolume();
                        ((AppActivity) getContext()).getUiState().setAdLoading(false);
                        insertAdEvent("timeout");
                        update(ZoneType.BUTTON);
                    }
                };
                prerollTimeoutTimer = new Timer();
                prerollTimeoutTimer.schedule(timeoutTimerTask, PREROLL_TIMEOUT);
            } else {
                // A non-preroll video only marks videoPlaying, with no timeout.
                adState.setVideoPlaying(true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Close media ad.
     */
    public void closeMediaAd(boolean raiseVolume) {
        ((AppActivity) getContext()).getUiState().setAdLoading(false);
        ((AppActivity) getContext()).hideAdView();
        // The ad view is hidden and playback stopped before any flags change.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        if (raiseVolume) {
            ((AppActivity)getContext()).raiseVolume();
        }
        adState.setAudioPlaying(false);
        adState.setVideoPlaying(false);
        // A preroll stopped before its first event logs abort and cancels its timeout, while one
        // already started logs close with its progress percentage. In both cases a button ad is
        // requested.
        if (adState.isPrerollPlaying()) {
            if (lastPrerollEvent == -1) {
                if (prerollTimeoutTimer != null) {
                    prerollTimeoutTimer.cancel();
                    prerollTimeoutTimer = null;
                }
                insertAdEvent("abort");
            } else {
                insertAdEvent("close");
            }
            adState.setPrerollPlaying(false);
            update(ZoneType.BUTTON);
        }
    }

    /**
     * Reset media player.
     */
    private void resetMedia() {
        ((AppActivity) getContext()).getUiState().setAdLoading(false);
        // The field is swapped to null before reset and release, so callbacks and timer tasks that
        // read mediaPlayer see no player. setAudioPlaying and setVideoPlaying may run a pending
        // out or update.
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player != null) {
            player.reset();
            player.release();
        }
        adState.setAudioPlaying(false);
        adState.setVideoPlaying(false);
        adState.setPrerollPlaying(false);
    }

    /**
     * Start playback once the media is prepared.
     */
    public void onPrepared(MediaPlayer mp) {
        // Ignored when the player was released while preparing.
        if (mediaPlayer != null) {
            if (prerollTimeoutTimer != null) {
                prerollTimeoutTimer.cancel();
                prerollTimeoutTimer = null;
            }
            mediaPlayer.start();
            // Logs creativeView and start at 0%, which also sends the VAST impressions that
            // requestAd moved into the start list.
            triggerPrerollEvents(0);
            ((AppActivity)getContext()).fadeVolume();
            ((AppActivity)getContext()).getUiState().setAdLoading(false);
            // Every 500 ms, sends the remaining seconds to the ad view and the progress to the
            // quartile events. Example: duration 30000 ms at position 12400 ms shows 18 seconds
            // left (17.6 rounded) and reports 41%.
            TimerTask progressTimerTask = new TimerTask() {
                public void run() {
                    try {
                        // Once the player is gone, the task cancels its own timer.
                        if (mediaPlayer == null) {
                            // Closed
                            progressTimer.cancel();
                        }
                        else {
                            double totalSeconds = mediaPlayer
                                    .getDuration();
                            double leftSeconds = totalSeconds
                                    - mediaPlayer.getCurrentPosition();
                            // Streaming resumes as soon as the playback position is past 0.
                            if (mediaPlayer.getCurrentPosition() != 0) {
                                ((AppActivity)getContext()).resumeStreaming();
                            }
                            ((AppActivity)getContext()).setAdProgress((int) Math.round(leftSeconds / 1000.0));
                            triggerPrerollEvents((int) (((double) mediaPlayer.getCurrentPosition() / (double) mediaPlayer.getDuration()) * 100.0));
                        }
                    } catch (Exception e) {
                        // Any error while polling resets the player and clears the playing flags.
                        try {
                            mediaPlayer.reset();
                        } catch (Exception e2) {
                        }
                        adState.setAudioPlaying(false);
                        adState.setVideoPlaying(false);
                        adState.setPrerollPlaying(false);
                    }
                }
            };
            progressTimer = new Timer();
            progressTimer.schedule(progressTimerTask, 0, 500);
        }
    }

    /**
     * Trigger impression events
     * @param percentage timer percentage
     */
    private void triggerPrerollEvents(int percentage) {
        // Each threshold fires at most once per playback, because lastPrerollEvent only moves
        // upward until playAudio or playVideo reset it to -1. Example: from -1, 0% logs
        // creativeView and start, and a jump from 30% to 80% logs midpoint and thirdQuartile
        // together. complete fires only at exactly 100, which onCompletion passes.
        synchronized (prerollEventLock) {
            if (lastPrerollEvent < percentage) {
                if (percentage >= 0 && lastPrerollEvent < 0) {
                    insertAdEvent("creativeView");
                    insertAdEvent("start");
                }
                if (percentage >= 25 && lastPrerollEvent < 25) {
                    insertAdEvent("firstQuartile");
                }
                if ((percentage >= 50 && lastPrerollEvent < 50)) {
                    insertAdEvent("midpoint");
                }
                if (percentage >= 75 && lastPrerollEvent < 75) {
                    insertAdEvent("thirdQuartile");
                }
                if (percentage == 100) {
                    insertAdEvent("complete");
                }
                lastPrerollEvent = percentage;
            }
        }
    }

    /**
     * Complete listener.
     */
    public void onCompletion(MediaPlayer mp) {
        // Progress polling stops with the track.
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }

        // Only consider clearing the state is it's really done playing
        if (adState.isAudioWaiting()) {
            // While audioWaiting is set, a new audio is about to reuse the player, so only
            // audioPlaying is cleared and nothing else is torn down.
            adState.setAudioPlaying(false);
        } else {
            // A preroll reaching its end logs complete before the player is reset.
            if (adState.isPrerollPlaying()) {
                triggerPrerollEvents(100);
            }
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            ((AppActivity)getContext()).getUiState().setAdLoading(false);
            ((AppActivity)getContext()).hideAdView();
            ((AppActivity)getContext()).raiseVolume();
            ((AppActivity)getContext()).resumeStreaming();
            adState.setAudioPlaying(false);
            adState.setVideoPlaying(false);
            // A finished preroll hides its banner and requests a button ad.
            if (adState.isPrerollPlaying()) {
                adState.setPrerollPlaying(false);
                hideAd();
                update(ZoneType.BUTTON);
            }
        }
    }

    /**
     * Error handling
     */
    public boolean onError(MediaPlayer mp, int what, int extra) {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer = null;
        }
        // Only consider clearing the state is it's really done playing
        if (adState.isAudioWaiting()) {
            // Same audioWaiting rule as in onCompletion.
            adState.setAudioPlaying(false);
        } else {
            ((AppActivity) getContext()).getUiState().setAdLoading(false);
            ((AppActivity) getContext()).hideAdView();
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }
            ((AppActivity) getContext()).raiseVolume();
            ((AppActivity) getContext()).resumeStreaming();
            adState.setAudioPlaying(false);
            adState.setVideoPlaying(false);
            // A preroll that fails while loading or playing hides its banner.
            if (adState.isPrerollLoading()) {
                hideAd();
            }
            if (adState.isPrerollPlaying()) {
                adState.setPrerollPlaying(false);
                hideAd();
            }
        }
        // Returning false marks the error as unhandled, so MediaPlayer also calls onCompletion.
        return false;
    }

    /**
     * Update the playback size.
     */
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // The size is kept for redisplay and passed on with the closable flag and the current
        // view's close delay.
        if ((adState.isVideoPlaying() || adState.isPrerollPlaying()) && isShown()) {
            videoWidth = width;
            videoHeight = height;
            ((AppActivity)getContext()).setAdVideoSize(width, height, closable, currentWebView.getClosedelay());
        }
    }

    @Override
    protected void startTimer(int showTime) {
        // Any running timer is stopped first. A new one is created only when timer is null
        // afterwards and showTime is positive, and it runs onExecuteTimerTask after showTime
        // seconds; for example, 30 waits 30000 ms.
        if (timer != null) {
            stopTimer();
        }
        if (timer == null && showTime > 0) {
            timer = new Timer(TAG);
            if (timerTask != null) {
                timerTask.cancel();
            }
            timerTask = new TimerTask() {
                public void run() {
                    timer = null;
                    onExecuteTimerTask();
                }

            };
            timer.schedule(timerTask, (long) showTime * 1000);
        }
    }

    /**
     * Create translate animation.
     *
     * @param startHeight
     *            start height
     * @param stopHeight
     *            stop height
     */
    private TranslateAnimation createTranslateAnimation(int startHeight,
                                                        int stopHeight) {
        // Moves only vertically, in absolute pixels from startHeight to stopHeight below the
        // view's place, where positive values point down, over 625 ms.
        TranslateAnimation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
                0.0f, Animation.ABSOLUTE, startHeight, Animation.ABSOLUTE,
                stopHeight);
        animation.setDuration(625);
        return animation;
    }

    /**
     * Clear all animations and reset the queue.
     */
    public void clearAnimations() {
        if (webView1 != null) {
            webView1.clearAnimation();
        }
        if (webView2 != null) {
            webView2.clearAnimation();
        }
        // Resetting the count and notifying releases any thread blocked in waitAnimation.
        synchronized (animationLock) {
            animationQueueCount = 0;
            animationLock.notifyAll();
        }
    }

    /**
     * Set the sid uri.
     *
     * @param sid
     *            SID uri.
     */
    public void setSid(URI sid, ZoneType zoneType, int displayWidth,
                       int displayHeight) {
        // displayWidth and displayHeight drive the scaling in requestAd and onLoad; the last call
        // sets them for both zones.
        sidMap.put(zoneType, sid);
        this.displayWidth = displayWidth;
        this.displayHeight = displayHeight;
    }

    /**
     * Release 'hard' ads (video).
     */
    public void release() {
        // Frees the player the same way resetMedia does, but leaves AdState untouched.
        try {
            MediaPlayer player = mediaPlayer;
            mediaPlayer = null;
            if (player != null) {
                player.reset();
                player.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Create out animation.
     */
    private void executeOut() {
        // Called from AdState.triggerOut. A current, not-gone view slides out after earlier
        // animations finish, and its page is blanked when the slide ends.
        final BellemexWebView currentView = currentWebView;
        if (currentView != null && currentView.getVisibility() != GONE) {
            waitAnimation();
            handler.post(new Runnable() {
                public void run() {
                    currentView.getOutAnimation().setAnimationListener(
                            new Animation.AnimationListener() {
                                public void onAnimationStart(Animation animation) {
                                }

                                public void onAnimationRepeat(Animation animation) {
                                }

                                public void onAnimationEnd(Animation animation) {
                                    getLayoutParams().height = LayoutParams.FILL_PARENT;
                                    requestLayout();
                                    synchronized (animationLock) {
                                        currentView.setOnUrlLoadedListener(null);
                                        currentView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
                                        animationQueueCount--;
                                        animationLock.notifyAll();
                                    }
                                }
                            });
                    synchronized (animationLock) {
                        getLayoutParams().height = currentView.getHeight();
                        requestLayout();
                        animationQueueCount++;
                        currentView.startAnimation(currentView.getOutAnimation());
                        // The view turns GONE right after its animation starts, while
                        // currentWebView stays set, so the next onLoad takes its already-hidden
                        // path.
                        currentView.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Get the adState.
     *
     * @return Ad state.
     */
    public AdState getAdState() {
        return adState;
    }

    /**
     * Cancel preroll/prefetch.
     */
    public void cancelPreroll() {
        // A preroll still loading has its VAST fetch aborted; errors from the abort are ignored.
        if (adState.isPrerollLoading()) {
            try {
                VastRetriever.getInstance((AppActivity) getContext()).abort();
            } catch (Exception e) {
            }
        }
        // Abort is logged while any load runs or before a playing preroll's first event. Media is
        // reset only when a preroll timeout is pending.
        if (adState.isButtonLoading() || adState.isPrerollLoading() || (adState.isPrerollPlaying() && lastPrerollEvent == -1)) {
            if (prerollTimeoutTimer != null) {
                resetMedia();
                prerollTimeoutTimer.cancel();
                prerollTimeoutTimer = null;
            }
            insertAdEvent("abort");
            ((AppActivity)getContext()).raiseVolume();
        }
        // Unless a preroll is playing, media is stopped on a new thread and preroll loading
        // cleared.
        if (!adState.isPrerollPlaying()) {
            new Thread(new Runnable() {
                public void run() {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        closeMediaAd(true);
                    }
                    resetMedia();
                    adState.setPrerollLoading(false);
                }
            }).start();
        }
    }

    /**
     * Insert an adEvent.
     * @param eventName event name
     */
    public void insertAdEvent(String eventName) {
        // Looks up the logging URIs for the event. An event with no list logs nothing and does not
        // call triggerLog.
        List<URI> uriList = adEventMap.get(eventName);
        if (uriList != null) {
            SQLiteDatabase database = new DBUtil(getContext()).getDb();
            for (URI uri: uriList) {
                // Blank URIs are skipped.
                if (uri.toString().trim().length() == 0) {
                    continue;
                }
                // [percent] becomes the last reported progress: a close at 62% sends
                // percentage=62, and before any event it is -1.
                String eventUri = uri.toString().replaceAll("\\[percent\\]", String.valueOf(lastPrerollEvent));
                // Both values are quoted and escaped with sqlEscapeString.
                String query = "INSERT INTO adevents(EVENT_NAME,EVENT_URL) VALUES(" + DatabaseUtils.sqlEscapeString(eventName) + "," + DatabaseUtils.sqlEscapeString(eventUri) + ")";
                database.execSQL(query);
            }
            // The database is opened and closed once per event, and triggerLog runs after the rows
            // are written.
            database.close();
            ((AppActivity)getContext()).triggerLog();
        }
    }

    /**
     * Ad click.
     */
    public void onAdClicked() {
        // Called through the web view's click listener, and logs every click URI of the current
        // ad.
        insertAdEvent("click");
    }

    /**
     * Click on ad.
     */
    @JavascriptInterface
    public void click() {
        // Only video prerolls set clickURI, so for other ads this does nothing.
        if (clickURI != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(clickURI.toString()));
            getContext().startActivity(intent);
            insertAdEvent("click");
        }
    }

    public void redisplay() {
        // Sends the last known video size again, with the closable flag and the current view's
        // close delay.
        handler.post(new Runnable() {
            public void run() {
                ((AppActivity)getContext()).setAdVideoSize(videoWidth, videoHeight, closable, currentWebView.getClosedelay());
            }
        });
    }

    /**
     * Download the preroll.
     */
    public void preloadPreroll() {
        // Blocks the calling thread, checking once a second, until no preroll is loading or
        // playing.
        while (adState.isPrerollLoading() || adState.isPrerollPlaying()) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }
        }
        // Preloading runs only when a preroll sid is set; errors are only printed.
        try {
            URI sidUri = sidMap.get(ZoneType.PREROLL);
            if (sidUri != null) {
                AdUtil.preloadPreroll(sidUri, (AppActivity) getContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Determine preferred media URIs.
     * @return Preferred media URIs
     * @throws URISyntaxException on errors.
     */
    private Set<URI> getPreferredMediaURIs() throws URISyntaxException {
        // Collects every URL in the prerolls table. One unparsable entry throws
        // URISyntaxException, which requestAd's catch turns into no ad.
        Set<URI> uriSet = new HashSet<URI>();
        SQLiteDatabase db = ((AppActivity)getContext()).getDBUtil().getDb();
        String query = "SELECT URL FROM prerolls";
        Cursor entryCursor = db.rawQuery(query, null);
        while (entryCursor.moveToNext()) {
            uriSet.add(new URI(entryCursor.getString(0)));
        }
        entryCursor.close();
        return uriSet;
    }

    /**
     * zone Type enumerator.
     */
    public enum ZoneType {
        /**
         * Each zone has its own sid in sidMap, and its own capabilities and logging type in
         * requestAd.
         */
        BUTTON,
        PREROLL
    }

    /**
     * Ad States.
     */
    public class AdState {

        /**
         * Preroll playing.
         */
        private boolean prerollPlaying = false;
        /**
         * Video playing.
         */
        private boolean videoPlaying = false;
        /**
         * Audio playing.
         */
        private boolean audioPlaying = false;
        /**
         * Audio waiting for previous file to play.
         */
        private boolean audioWaiting = false;
        /**
         * Expanded ad.
         */
        private boolean expanded = false;
        /**
         * Update pending due to this.playing.
         */
        private boolean updatePending = false;
        /**
         * Out-animation pending due to this.playing.
         */
        private boolean outPending = false;
        /**
         * prerollLoading.
         */
        private boolean prerollLoading = false;
        /**
         * buttonLoading.
         */
        private boolean buttonLoading = false;

        /**
         * trigger update.
         */
        public void triggerUpdate() {
            // An update runs only when nothing is playing, no preroll is loading and no ad is
            // expanded. Otherwise it is remembered and replayed when setVideoPlaying,
            // setAudioPlaying or setExpanded clears its flag.
            if (!prerollPlaying && !prerollLoading && !videoPlaying && !audioPlaying && !expanded) {
                updatePending = false;
                outPending = false;
                update(ZoneType.BUTTON);
            } else {
                updatePending = true;
            }
        }

        /**
         * Is Video playing.
         *
         * @return true on playing.
         */
        public boolean isVideoPlaying() {
            return videoPlaying;
        }

        /**
         * Is video/preroll/audio ad playing.
         * @return true on playing; otherwise false.
         */
        public boolean isPlaying() {
            // Any of the three playing flags counts.
            return audioPlaying || videoPlaying || prerollPlaying;
        }

        /**
         * IsButtonLoading.
         *
         * @return true if button loading; otherwise false.
         */
        public boolean isButtonLoading() {
            return buttonLoading;
        }

        /**
         * isAudioplaying.
         *
         * @return true if the ad is audioPlaying; otherwise false.
         */
        public boolean isAudioPlaying() {
            return audioPlaying;
        }

        /**
         * trigger out.
         */
        public void triggerOut() {
            // A pending update takes priority over a plain out-animation. The out runs only when
            // no audio or video is playing and no ad is expanded; otherwise it is remembered.
            if (updatePending) {
                triggerUpdate();
            } else {
                if (!videoPlaying && !audioPlaying && !expanded) {
                    outPending = false;
                    executeOut();
                } else {
                    outPending = true;
                }
            }
        }

        /**
         * Reset state.
         */
        public void reset() {
            // Clears all nine flags at once and runs no pending action.
            videoPlaying = false;
            audioPlaying = false;
            expanded = false;
            updatePending = false;
            outPending = false;
            prerollLoading = false;
            buttonLoading = false;
            prerollPlaying = false;
        }

        /**
         * set loading.
         * @param loading true is loading; otherwise false.
         */
        public void setLoading(boolean loading) {
            // Sets or clears both loading flags together.
            prerollLoading = loading;
            buttonLoading = loading;
        }

        /**
         * setVideoPlaying.
         *
         * @param videoPlaying
         *            true if the ad is videoPlaying.
         */
        public void setVideoPlaying(boolean videoPlaying) {
            this.videoPlaying = videoPlaying;
            if (!videoPlaying) {
                // Clearing videoPlaying replays a pending out or update.
                if (outPending || updatePending) {
                    triggerOut();
                }
            }
        }

        /**
         * setAudioPlaying.
         *
         * @param audioPlaying
         *            true if the ad is audioPlaying.
         */
        public void setAudioPlaying(boolean audioPlaying) {
            this.audioPlaying = audioPlaying;
            // Wakes the reuse branch of playAudio, which waits on this object.
            synchronized (adState) {
                adState.notifyAll();
            }
            if (!audioPlaying) {
                if (outPending || updatePending) {
                    triggerOut();
                }
            }
        }

        /**
         * Expanded state.
         *
         * @param expanded
         *            Expanded state.
         */
        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
            if (!expanded) {
                if (outPending || updatePending) {
                    triggerOut();
                }
            }
        }

        /**
         * isAudioWaiting.
         *
         * @return audioWaiting.
         */
        public boolean isAudioWaiting() {
            return audioWaiting;
        }

        /**
         * Set audioWaiting.
         *
         * @param audioWaiting
         *            true if it's running as stale.
         */
        public void setAudioWaiting(boolean audioWaiting) {
            this.audioWaiting = audioWaiting;
        }

        /**
         * Get prerollLoading flag.
         *
         * @return prerollLoading flag.
         */
        public boolean isPrerollLoading() {
            return prerollLoading;
        }

        /**
         * Is loading.
         * @return True if loading (preroll or button); otherwise false.
         */
        public boolean isLoading() {
            // True while either a button or a preroll load is in progress.
            return prerollLoading || buttonLoading;
        }

        /**
         * setPrerollLoading.
         *
         * @param prerollLoading
         *            set prerollLoading flag.
         */
        public void setPrerollLoading(boolean prerollLoading) {
            this.prerollLoading = prerollLoading;
        }

        /**
         * set buttonLoading flag.
         *
         * @param buttonLoading
         *            true if button loading.
         */
        public void setButtonLoading(boolean buttonLoading) {
            this.buttonLoading = buttonLoading;
        }

        /**
         * is preroll playing.
         *
         * @return true is playing; otherwise false.
         */
        public boolean isPrerollPlaying() {
            return prerollPlaying;
        }

        /**
         * set preroll playing.
         *
         * @param prerollPlaying
         *            true if the preroll is playing.
         */
        public void setPrerollPlaying(boolean prerollPlaying) {
            // Unlike the audio and video setters, this never replays a pending out or update.
            this.prerollPlaying = prerollPlaying;
        }

        /**
         * to string.
         */
        @Override
        public String toString() {
            // Lists every flag for logging.
            return "AdState:" + "videoPlaying=" + videoPlaying + ",audioPlaying=" + audioPlaying + ",expanded=" + expanded + ",updatePending=" + updatePending + ",outPending=" + outPending + ",prerollLoading=" + prerollLoading + ",buttonLoading=" + buttonLoading + ",prerollPlaying=" + prerollPlaying;
        }
    }

    /**
     * Preroll URI.
     */
    public static class PrerollURI {
        /**
         * Preroll URI.
         */
        private URI uri;
        /**
         * Banner URI.
         */
        private URI bannerUri;
        /**
         * Requested weight of the preroll.
         */
        private int weight = 1;
        /**
         * closable.
         */
        private boolean closable;

        /**
         * Create a Preroll URI object.
         * @param uri preroll URI.
         * @param bannerUri banner URI.
         * @param closable closable preroll.
         * @param weight preroll weightage.
         */
        public PrerollURI(URI uri, URI bannerUri, boolean closable, int weight) {
            // Weight defaults to 1 when a preroll comment gives none; requestAd rebuilds audio
            // prerolls with weight 1.
            this.uri = uri;
            this.bannerUri = bannerUri;
            this.closable = closable;
            this.weight = weight;
        }

        /**
         * Get preroll URI.
         * @return preroll URI.
         */
        public URI getUri() {
            return uri;
        }

        /**
         * Is closable.
         * @return closable status.
         */
        public boolean isClosable() {
            return closable;
        }

        /**
         * Replace preroll URI.
         * @param uri preroll URI.
         */
        public void setURI(URI uri) {
            this.uri = uri;
        }

        /**
         * Get banner URI.
         * @return Banner URI.
         */
        public URI getBannerUri() {
            return bannerUri;
        }

        /**
         * Get weight.
         * @return weight.
         */
        public int getWeight() {
            return weight;
        }

        /**
         * Get string representation.
         * @return PrerollURI as string.
         */
        @Override
        public String toString() {
            StringBuffer uriBuffer = new StringBuffer();
            // The banner URI is appended only when present.
            uriBuffer.append(uri.toASCIIString());
            if (bannerUri != null) {
                uriBuffer.append(", banner:").append(bannerUri.toASCIIString());
            }
            return uriBuffer.toString();
        }
    }
}
