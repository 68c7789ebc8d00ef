/*
 * Tests prerolls from end to end. VAST XML served from the temporary folder leads the app through
 * wrapper and inline ads, while Robolectric's ShadowMediaPlayer plays the media from MediaInfo
 * entries registered per data source. A test usually serves the ad, calls start(), finishes the
 * page with pageLoads, then waits on player states and counts requests to the app's server, where
 * each tracker points with a t= tag. After a preroll a button ad follows, and the stream volume
 * goes from 0.2 back to 1.0. Closing, abort, timeout, media errors, an audio preroll with a
 * banner, rejected or media-less ads, cancelling, and preloading media into the preroll folder are
 * covered too.
 */
package com.velmetec.apptronic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;

import com.bellemex.widget.BellemexWebView;
import com.sytanor.radio.jyvaeskylae.R;
import com.velmetec.apptronic.AdTestSupport;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PrerollTest extends AdTestSupport {
    /**
     * Trackers are told apart by the t= value alone, such as t=inline-midpoint, which count()
     * matches as a substring.
     */
    static final String LOG = SERVER + "/logging/ad.php?t=";
    /**
     * Each word becomes one Tracking element, and the first test expects each one to be requested
     * exactly once.
     */
    static final String EVENTS = "creativeView start firstQuartile midpoint thirdQuartile complete";

    /** An inline VAST ad whose media is at the given URL, with a tracker on the app's server for each event. */
    static String inline(String mediaUrl, String type, String extensions) {
        StringBuilder tracking = new StringBuilder();
        for (String event : EVENTS.split(" ")) {
            tracking.append("<Tracking event=\"" + event + "\">" + LOG + "inline-" + event + "</Tracking>");
        }
        // The 00:00:02 duration matches the 2000 ms that the tests register for the media.
        // extensions goes inside InLine after Creatives, which is where the audio test puts its
        // AdContext.
        return "<VAST version=\"2.0\"><Ad id=\"ad-7\"><InLine><AdSystem>sys</AdSystem><AdTitle>t</AdTitle>"
                + "<Impression>" + LOG + "inline-impression</Impression><Creatives><Creative><Linear><Duration>00:00:02</Duration>"
                + "<TrackingEvents>" + tracking + "</TrackingEvents><VideoClicks><ClickThrough>http://example.com/landing</ClickThrough>"
                + "<ClickTracking>" + LOG + "inline-click</ClickTracking></VideoClicks>"
                + "<MediaFiles><MediaFile delivery=\"progressive\" type=\"" + type + "\">" + mediaUrl + "</MediaFile></MediaFiles>"
                + "</Linear></Creative></Creatives>" + extensions + "</InLine></Ad></VAST>";
    }

    /** The wrapper that zone test-stream-1 asks for, pointing at the inline ad on the same server. */
    void serveVideoPreroll(int preparationDelay) throws Exception {
        // The wrapper carries its own impression and start trackers, which must be called as well
        // as the inline ones. Its VASTAdTagURI points at inline.xml on the same server.
        serve("smartclip-wrapper.xml", "<VAST version=\"2.0\"><Ad id=\"w-1\"><Wrapper><AdSystem>w</AdSystem><VASTAdTagURI>" + SERVER
                + "/inline.xml</VASTAdTagURI><Impression>" + LOG + "wrapper-impression</Impression><Creatives><Creative><Linear>"
                + "<TrackingEvents><Tracking event=\"start\">" + LOG + "wrapper-start</Tracking></TrackingEvents></Linear></Creative>"
                + "</Creatives></Wrapper></Ad></VAST>");
        serve("inline.xml", inline(SERVER + "/v.mp4", "video/mp4", ""));
        // preparationDelay is how many ms the shadow player stays PREPARING; 600000 in the timeout
        // test keeps it there past the 8 s timeout.
        videoMedia(new ShadowMediaPlayer.MediaInfo(2000, preparationDelay));
    }

    /** The preroll video, as the media framework knows it by its URL and, once preloaded, from its file. */
    static void videoMedia(final ShadowMediaPlayer.MediaInfo info) {
        // addMediaInfo covers playback by URL. The provider answers any other source, such as a
        // preloaded file, with the same info, and a later call replaces it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SERVER + "/v.mp4"), info);
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return info;
            }
        });
    }

    /**
     * Read on every call rather than kept, so a player created for a later preroll is seen.
     */
    MediaPlayer stream() throws Exception {
        return field(activity, "streamPlayer");
    }

    MediaPlayer player() throws Exception {
        return field(ad, "mediaPlayer");
    }

    /**
     * A null player, before one exists, counts as not yet in the state.
     */
    void waitForState(final State state) throws Exception {
        waitFor("media " + state, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return player() != null && shadowOf(player()).getState() == state;
            }
        });
    }

    /** playVideo's thread prepares the media first, then does its preroll steps; arming the timeout is the last. */
    void waitForPrerollSteps() throws Exception {
        waitFor("preroll timeout", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return field(ad, "prerollTimeoutTimer") != null;
            }
        });
    }

    /** The button ad that follows a preroll: the canned one of zone test-button-1. */
    void waitForButtonAd() throws Exception {
        // The canned button ad is recognised by its /map/engine/click? link, which the preroll's
        // page does not have.
        waitFor("button ad", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                BellemexWebView view = nextWebView();
                return shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
                        && shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.contains("/map/engine/click?");
            }
        });
    }

    @Test
    public void videoPrerollPlaysOverFadedStreamThenButtonAdFollows() throws Exception {
        serveVideoPreroll(1000);
        start();
        // The preroll's page is finished first, then the player is awaited in PREPARING.
        pageLoads("320", "50");
        waitForState(State.PREPARING);
        waitForPrerollSteps();
        // While the media prepares, the stream is paused at the faded volume.
        assertEquals(State.PAUSED, shadowOf(stream()).getState());
        assertEquals(0.2f, shadowOf(stream()).getLeftVolume(), 0.001f);
        // This moves the looper past the 1000 ms preparation delay so the player can start.
        run(1000);
        waitForState(State.STARTED);
        // the media framework reports the video's size
        ad.onVideoSizeChanged(player(), 640, 360);
        run(10);
        View surface = activity.findViewById(R.id.VideoView);
        assertEquals(View.VISIBLE, surface.getVisibility());
        assertEquals(320, surface.getLayoutParams().width);
        assertEquals(180, surface.getLayoutParams().height);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.AdClose).getVisibility());
        // the stream comes back once the preroll runs, and the counter shows the seconds left
        run(500);
        waitFor("stream resumed", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return shadowOf(stream()).getState() == State.STARTED;
            }
        });
        // With 2 s of media, a counter of "1" means about one second is left.
        waitFor("counter", new Callable<Boolean>() {
            public Boolean call() {
                return "1".equals(((android.widget.TextView) activity.findViewById(R.id.AdCounter)).getText().toString());
            }
        });
        // a tap on the video opens the click-through and counts a click
        surface.performClick();
        assertEquals("http://example.com/landing", shadowOf(activity).getNextStartedActivity().getDataString());
        waitForRequest(server, "t=inline-click");

        // Playing past the media's end ends the preroll, and a button ad is loaded.
        run(2000);
        waitForButtonAd();
        assertEquals(1.0f, shadowOf(stream()).getLeftVolume(), 0.001f);
        assertEquals(View.GONE, surface.getVisibility());
        // Each inline tracker and the impression are requested exactly once, so neither the looper
        // steps nor the click repeat any of them.
        for (String event : (EVENTS + " impression").split(" ")) {
            waitForRequest(server, "t=inline-" + event);
            assertEquals(event, 1, count(server, "t=inline-" + event));
        }
        assertEquals(1, count(server, "t=wrapper-start"));
        assertEquals(1, count(server, "t=wrapper-impression"));
        // The app's own complete event is logged once, apart from the VAST trackers.
        waitForRequest(server, "event=complete&uid=");
        assertEquals(1, count(server, "event=complete&uid="));
    }

    @Test
    public void closeControlEndsPrerollAsCloseOnceStartedAndAsAbortBefore() throws Exception {
        serveVideoPreroll(100);
        start();
        pageLoads("320", "50");
        waitForState(State.STARTED);
        run(1000);
        // Waiting for the midpoint means at least half has played before the close, hence the
        // range of 50 to 99 asserted for the percentage.
        waitForRequest(server, "t=inline-midpoint");
        ad.onVideoSizeChanged(player(), 640, 360);
        run(10);
        activity.findViewById(R.id.AdClose).performClick();
        waitForRequest(server, "event=close&percentage=");
        // stored with the percentage played
        int percentage = 0;
        synchronized (server.requests) {
            for (String request : server.requests) {
                if (request.contains("event=close&percentage=")) {
                    // The regex keeps only the digits after percentage=; if several requests
                    // match, the last one is used.
                    percentage = Integer.parseInt(request.replaceAll(".*percentage=([0-9]+).*", "$1"));
                }
            }
        }
        assertTrue(percentage >= 50 && percentage < 100);
        waitForButtonAd();
        pageLoads("320", "50");
        assertEquals(1.0f, shadowOf(stream()).getLeftVolume(), 0.001f);

        // a preroll that has not started yet is aborted
        videoMedia(new ShadowMediaPlayer.MediaInfo(2000, 60000));
        ad.update(LiquidAd.ZoneType.PREROLL);
        pageLoads("320", "50");
        waitForState(State.PREPARING);
        waitForPrerollSteps();
        ad.closeMediaAd(true);
        waitForRequest(server, "event=abort&uid=");
        // The abort names the inline ad's id ad-7, not the wrapper's w-1.
        assertTrue(requested(server, "adid=ad-7"));
    }

    @Test
    public void prerollTimeoutAndMediaErrorEndIt() throws Exception {
        // media that never gets ready: after 8 s the preroll times out and a button ad follows
        serveVideoPreroll(600000);
        start();
        pageLoads("320", "50");
        waitForState(State.PREPARING);
        // The test waits in real time here and does not idle the looper.
        Thread.sleep(8000);
        waitForRequest(server, "event=timeout&uid=");
        // The timeout event names the inline ad's AdSystem, sys.
        assertTrue(requested(server, "type=preroll&adsystem=sys"));
        waitForButtonAd();
        pageLoads("320", "50");
        assertEquals(1.0f, shadowOf(stream()).getLeftVolume(), 0.001f);

        // a media error while playing ends it too
        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(2000, 100);
        // The error fires 500 ms into the 2000 ms media, after playback has started; the run(1000)
        // below passes it.
        broken.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        videoMedia(broken);
        ad.update(LiquidAd.ZoneType.PREROLL);
        final BellemexWebView view = pageLoads("320", "50");
        waitForState(State.STARTED);
        assertEquals(0.2f, shadowOf(stream()).getLeftVolume(), 0.001f);
        run(1000);
        waitFor("error handled", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // Handling the error restores the stream to 1.0 and hides the view.
                return shadowOf(stream()).getLeftVolume() == 1.0f && view.getVisibility() == View.GONE;
            }
        });
        assertEquals(View.GONE, activity.findViewById(R.id.VideoView).getVisibility());
    }

    @Test
    public void audioPrerollLoadsBannerWithAdContextAndPlaysAudio() throws Exception {
        // zone test-stream-3 asks the audio ad host, mapped to this machine by the hosts file of the test run
        server.StubServer adHost = new server.StubServer(80, folder.getRoot());
        // The zone path carries two ids. zone1 goes into the setup request to the ad host, and
        // zone2 goes into the banner URL.
        setting("preroll_sid", "ad://test-stream-3/zone1/zone2");
        serve("www/delivery/swfIndex.php", inline("http://rmsi.adswizz.com/a.mp3", "audio/mpeg",
                "<Extensions><Extension type=\"AdContext\">ctx-42</Extension><Extension type=\"other\">x</Extension></Extensions>"));
        media("http://rmsi.adswizz.com/a.mp3", 2000);
        start();
        // The banner URL joins zone2 with the AdContext extension ctx-42; the extension of the
        // other type is not used.
        assertEquals("http://rmsi.adswizz.com/www/delivery/afr.php?zoneid=zone2&context=ctx-42", shadowOf((WebView) loadedPage()).getLastLoadedUrl());
        assertTrue(requested(adHost, "/www/delivery/swfIndex.php?zoneId=zone1&protocolVersion=2.0&reqType=AdsSetup"));
        pageLoads("320", "50");
        waitForState(State.STARTED);
        // The audio plays from its MediaFile URL, which media() registers with 2000 ms.
        assertEquals(DataSource.toDataSource("http://rmsi.adswizz.com/a.mp3"), shadowOf(player()).getDataSource());
        assertEquals(0.2f, shadowOf(stream()).getLeftVolume(), 0.001f);
        // This outlasts the 2 s audio, so the preroll ends and the button ad follows.
        run(3000);
        waitForButtonAd();
        assertEquals(1.0f, shadowOf(stream()).getLeftVolume(), 0.001f);
        waitForRequest(server, "t=inline-complete");
        adHost.stop();
    }

    /** The ad engine, on the engine host that the hosts file of the test run maps to this machine, answers zone zone-p with a preroll comment. */
    void engineAnswersPreroll(String prerollAttributes) throws Exception {
        // Quotes in the attributes are escaped so that the comment stays valid inside the JSON
        // code string.
        serve("map/engine/sdk", "{\"status\":\"ok\",\"adId\":\"5\",\"code\":\"<!-- preroll " + prerollAttributes.replace("\"", "\\\"")
                + " -->\",\"showTime\":30,\"updateFrequency\":60}");
        setting("preroll_sid", "ad://zone-p");
    }

    @Test
    public void noPlayablePrerollIsNoAdAndAButtonAdFollows() throws Exception {
        // every preroll is blacklisted for this app
        server.StubServer engine = new server.StubServer(80, folder.getRoot());
        // The blacklist contains app1, this app's id, so the preroll is rejected before inline.xml
        // is even fetched.
        engineAnswersPreroll("url=\"" + SERVER + "/inline.xml\" blacklist=\"other,app1\"");
        // text/html is neither a video nor an audio type, so this inline ad has no playable media.
        serve("inline.xml", inline(SERVER + "/page.html", "text/html", ""));
        start();
        waitForRequest(server, "event=noad&uid=");
        assertTrue(requested(server, "type=preroll&adsystem=bellemex&zone=zone-p"));
        assertFalse(requested(server, "/inline.xml"));
        waitForButtonAd();
        assertEquals(1.0f, shadowOf(stream()).getLeftVolume(), 0.001f);
        pageLoads("320", "50");

        // a VAST ad with no video or audio media
        engineAnswersPreroll("url=\"" + SERVER + "/inline.xml\"");
        // Without the blacklist, inline.xml is fetched, but its only media is text/html, so the
        // zone ends in a noad with the engine answer's adid 5.
        ad.update(LiquidAd.ZoneType.PREROLL);
        waitForRequest(server, "/inline.xml");
        waitForRequest(server, "event=noad&uid=");
        waitForRequest(server, "adid=5&type=preroll&adsystem=bellemex&zone=zone-p");
        waitForButtonAd();
        engine.stop();
    }

    @Test
    public void cancelPrerollDuringFetchStoresAbortAndRaisesVolume() throws Exception {
        // A socket that accepts but never answers keeps the preroll fetch hanging, so
        // cancelPreroll runs in the middle of it.
        java.net.ServerSocket silent = new java.net.ServerSocket(18081);
        server.StubServer engine = new server.StubServer(80, folder.getRoot());
        engineAnswersPreroll("url=\"http://localhost:18081/slow.xml\"");
        start();
        // accept() returning shows that the fetch has connected, and the stream is still faded at
        // that point.
        java.net.Socket fetch = silent.accept();
        assertEquals(0.2f, shadowOf(stream()).getLeftVolume(), 0.001f);
        ad.cancelPreroll();
        waitForRequest(server, "event=abort&uid=");
        assertTrue(requested(server, "type=preroll&adsystem=bellemex&zone=zone-p"));
        assertEquals(1.0f, shadowOf(stream()).getLeftVolume(), 0.001f);
        // The sockets stay open until after the checks, so the fetch is still pending while
        // cancelPreroll runs.
        fetch.close();
        silent.close();
        engine.stop();
    }

    @Test
    public void preloadedMediaIsPlayedFromItsFile() throws Exception {
        serveVideoPreroll(100);
        // Serving bytes at v.mp4 lets the preload download succeed.
        serve("v.mp4", "media bytes");
        start();
        pageLoads("320", "50");
        waitForState(State.STARTED);
        run(2500);
        waitForButtonAd();
        // after the preroll its media is downloaded into the preroll folder and registered
        final java.net.URI media = new java.net.URI(SERVER + "/v.mp4");
        waitFor("preload", new Callable<Boolean>() {
            public Boolean call() {
                return activity.getPrerollFile(media) != null;
            }
        });
        java.io.File file = activity.getPrerollFile(media);
        // The file lies in the app's preroll directory and holds the served bytes unchanged.
        assertEquals(activity.getDir("preroll", 0), file.getParentFile());
        assertEquals("media bytes", new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        pageLoads("320", "50");

        // the next preroll plays that file, and it is not fetched again
        ad.update(LiquidAd.ZoneType.PREROLL);
        pageLoads("320", "50");
        waitForState(State.STARTED);
        // The player's source is no longer the media URL, so the preloaded file is played.
        assertNotEquals(DataSource.toDataSource(SERVER + "/v.mp4"), shadowOf(player()).getDataSource());
        // The explicit preload fetches inline.xml once more, yet v.mp4 has still been downloaded
        // only once.
        com.velmetec.apptronic.util.AdUtil.preloadPreroll(new java.net.URI("ad://test-stream-1"), activity);
        assertEquals(4, count(server, "/inline.xml"));
        assertEquals(1, count(server, "/v.mp4"));
    }

    @Test
    public void failedPreloadLeavesNoFile() throws Exception {
        serveVideoPreroll(100);
        setting("preroll_sid", "ad://test-none");
        start();
        // v.mp4 is not served yet, so this download fails; no file may remain and none may be
        // registered.
        com.velmetec.apptronic.util.AdUtil.preloadPreroll(new java.net.URI("ad://test-stream-1"), activity);
        assertTrue(requested(server, "/v.mp4"));
        assertEquals(0, activity.getDir("preroll", 0).list().length);
        assertNull(activity.getPrerollFile(new java.net.URI(SERVER + "/v.mp4")));
        // and the next download goes through
        serve("v.mp4", "media bytes");
        com.velmetec.apptronic.util.AdUtil.preloadPreroll(new java.net.URI("ad://test-stream-1"), activity);
        assertNotNull(activity.getPrerollFile(new java.net.URI(SERVER + "/v.mp4")));

        // media whose last path segment has no extension, behind a query
        serve("inline.xml", inline(SERVER + "/media/clip?v=2", "video/mp4", ""));
        serve("media/clip", "clip bytes");
        com.velmetec.apptronic.util.AdUtil.preloadPreroll(new java.net.URI("ad://test-stream-1"), activity);
        java.io.File clip = activity.getPrerollFile(new java.net.URI(SERVER + "/media/clip?v=2"));
        assertEquals(activity.getDir("preroll", 0), clip.getParentFile());
        assertTrue(clip.getName().endsWith(".clip"));
    }
}
