package com.velmetec.apptronic.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.bellemex.widget.BellemexWebView;
import com.velmetec.apptronic.AdTestSupport;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class ButtonAdTest extends AdTestSupport {
    /**
     * Serves the same folder as the app's server, so a single serve() call sets what this host
     * answers.
     */
    private StubServer engine;

    @Before
    public void startEngine() throws Exception {
        // the ad engine's host, mapped to this machine by the hosts file of the test run
        engine = new StubServer(80, folder.getRoot());
        setting("preroll_sid", "ad://test-none");
        setting("button_sid", "ad://zone-a");
    }

    @After
    public void stopEngine() {
        engine.stop();
    }

    /**
     * Overwrites the file, so the engine's next answer changes without restarting the server.
     */
    private void engineAnswers(String json) throws Exception {
        serve("map/engine/sdk", json);
    }

    /**
     * Builds an ok answer. For example, adJson("1001", "<p>first</p>", 1, 2) shows for 1 and asks
     * again after 2, and getUpdateFrequency later reads back the last value.
     */
    private static String adJson(String adId, String code, int showTime, int updateFrequency) {
        return "{\"status\":\"ok\",\"adId\":\"" + adId + "\",\"code\":\"" + code + "\",\"showTime\":" + showTime
                + ",\"updateFrequency\":" + updateFrequency + ",\"inAnimation\":\"up (fade)\",\"outAnimation\":\"down\"}";
    }

    /**
     * The ad HTML reaches the view through loadDataWithBaseURL, so this needs a view that was
     * given data, not only a URL.
     */
    private static String html(BellemexWebView view) {
        return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
    }

    /**
     * A view counts as shown only once it is VISIBLE and its in-animation has ended, that is,
     * getAnimation() is null.
     */
    private Callable<Boolean> visible(final View view) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE && view.getAnimation() == null;
            }
        };
    }

    @Test
    public void buttonAdIsShownAndRotates() throws Exception {
        engineAnswers(adJson("1001", "<p>first</p>", 1, 2));
        start();
        // no preroll, so the button ad follows
        waitForRequest(engine, "/map/engine/sdk?sid=zone-a&coordinates=&ver=2.2&mode=0&uuid=");
        // The noad of the empty preroll zone is already sent by the time the button ad is
        // requested.
        assertTrue(requested(server, "event=noad"));
        BellemexWebView first = pageLoads("320", "50");
        assertTrue(html(first).contains("<p>first</p>"));
        waitFor("first shown", visible(first));
        waitForRequest(server, "event=impression&uid=");
        assertTrue(requested(server, "adid=1001&type=button&adsystem=bellemex&zone=zone-a"));

        // after showTime it goes out, after updateFrequency the next ad comes, in the other view
        engineAnswers(adJson("1002", "<p>second</p>", 30, 60));
        // The next ad goes into the other of the two views, so nextWebView changing identity and
        // holding HTML marks the second request.
        final BellemexWebView firstView = first;
        waitFor("next request", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return nextWebView() != firstView && shadowOf((WebView) nextWebView()).getLastLoadDataWithBaseURL() != null;
            }
        });
        BellemexWebView second = pageLoads("320", "50");
        assertTrue(html(second).contains("<p>second</p>"));
        waitFor("second shown", visible(second));
        waitForRequest(server, "adid=1002&type=button");
        // The update frequency now comes from the second answer.
        assertEquals(60, ad.getUpdateFrequency());
        // The first view ends hidden after its out-animation.
        assertEquals(View.GONE, first.getVisibility());
    }

    @Test
    public void noAdBlanksTheViewsAndStoresNoad() throws Exception {
        engineAnswers("{\"status\":\"noad\"}");
        start();
        waitForRequest(server, "event=noad&uid=");
        waitForRequest(server, "&type=button&adsystem=bellemex&zone=zone-a");
        run(100);
        // Noad hides both child views, not only the current one.
        assertEquals(View.GONE, ad.getChildAt(0).getVisibility());
        assertEquals(View.GONE, ad.getChildAt(1).getVisibility());
        // the next try is in 60 s
        assertEquals(60, ad.getUpdateFrequency());

        // an ad with no code is no ad either
        engineAnswers("{\"status\":\"ok\",\"adId\":\"7\",\"updateFrequency\":90}");
        // update(BUTTON) asks the engine at once instead of after 60 s. Its noad logs the zone a
        // second time, so a count of 2 marks it, and that answer's 90 replaces 60.
        ad.update(LiquidAd.ZoneType.BUTTON);
        waitFor("second noad", new Callable<Boolean>() {
            public Boolean call() {
                return count(server, "type=button&adsystem=bellemex&zone=zone-a") == 2;
            }
        });
        assertEquals(90, ad.getUpdateFrequency());
    }

    @Test
    public void adWithoutShowOnLoadIsNoAdAfter10s() throws Exception {
        engineAnswers("{\"status\":\"ok\",\"adId\":\"8\",\"code\":\"<p/>\",\"showonload\":false,\"updateFrequency\":90}");
        start();
        // With showonload false, the size is left to the page, so nothing answers it here and the
        // ad times out into a noad after the 10 s wait.
        final BellemexWebView view = loadedPage();
        shadowOf((WebView) view).getWebChromeClient().onProgressChanged(view, 100);
        run(100);
        // the view does not ask the page for its size: the page's own ad.onLoad() would
        assertNull(shadowOf((WebView) view).getLastLoadedUrl());
        Thread.sleep(10000);
        waitForRequest(server, "event=noad&uid=");
        waitForRequest(server, "type=button&adsystem=bellemex&zone=zone-a");
    }

    @Test
    public void adHtmlMarkersBecomeBridgeCalls() throws Exception {
        // Each marker must become the matching call listed below. The plain Expand and Collapse
        // use 252 and 48, and the ones with height take the given pixels. The Calendar and
        // Latitude markers are checked only in that no SDK text remains.
        engineAnswers(adJson("9", "/*SDK Expand*/ /*SDK Collapse*/ /*SDK Close*/ /*SDK Noad*/ /*SDK Show*/"
                + " /*SDK Expand height:300px*/ /*SDK Collapse height:20px*/ /*SDK Audio play a1*/ /*SDK Video play v1*/"
                + " /*SDK Calendar http://c.example/x*/ /*SDK Latitude*/ *DEVICEID* *SCREENWIDTH*x*SCREENHEIGHT* [*REGISTRATIONID*] *STOREID*", 30, 60));
        start();
        final BellemexWebView view = loadedPage();
        String html = html(view);
        for (String call : new String[] { "ad.expand(252);", "ad.collapse(48);", "ad.close();", "ad.onNoAd();", "ad.onLoad();",
                "ad.expand(300);", "ad.collapse(20);", "ad.playAudio('a1');", "ad.playVideo('v1');" }) {
            assertTrue(call, html.contains(call));
        }
        assertFalse(html.contains("SDK"));
        String uid = com.bellemex.widget.AdManager.getInstance(activity).getDic().getUuid();
        // The placeholders become the uuid, 320x470, an empty registration id and the package
        // name, in that order.
        assertTrue(html.endsWith(uid + " 320x470 [] com.sytanor.radio.jyvaeskylae"));
        // The expand marker with an explicit height, 300px, also sets the view's maximum height.
        assertEquals(300, view.getMaxHeight());
    }

    @Test
    public void pageBridgeAndAppControls() throws Exception {
        // The content object maps audio id a1 to a URL that media() registers, so playAudio can
        // find and start it.
        engineAnswers("{\"status\":\"ok\",\"adId\":\"11\",\"code\":\"<a href=x>/*SDK Audio play a1*/</a>\",\"showTime\":30,\"updateFrequency\":60,"
                + "\"contentObject\":{\"audio\":{\"a1\":{\"src\":\"" + SERVER + "/a1.mp3\"}}}}");
        media(SERVER + "/a1.mp3", 5000);
        start();
        final BellemexWebView view = pageLoads("320", "50");
        waitFor("shown", visible(view));
        // The timer is set once the ad shows; stop() later clears it.
        assertNotNull(field(ad, "timer"));

        // the page's expand and collapse resize the view with their animation
        ad.expand(200);
        waitFor("expanded", new Callable<Boolean>() {
            public Boolean call() {
                return view.getLayoutParams().height == 200 && view.getAnimation() == null;
            }
        });
        ad.collapse(30);
        waitFor("collapsed", new Callable<Boolean>() {
            public Boolean call() {
                return view.getLayoutParams().height == 30;
            }
        });

        // a link opens outside and counts as a click
        assertTrue(shadowOf((WebView) view).getWebViewClient().shouldOverrideUrlLoading(view, "http://example.com/landing"));
        // The landing URL goes out as an ACTION_VIEW intent, and shouldOverrideUrlLoading
        // returning true keeps the view from loading it.
        android.content.Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(android.content.Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://example.com/landing", intent.getDataString());
        waitForRequest(server, "event=click&uid=");
        assertTrue(requested(server, "adid=11&type=button"));

        // the page plays the audio that its content object names
        ad.playAudio("a1");
        waitFor("audio", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                android.media.MediaPlayer player = field(ad, "mediaPlayer");
                return player != null && shadowOf(player).getState() == org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;
            }
        });
        android.media.MediaPlayer player = field(ad, "mediaPlayer");
        assertEquals(org.robolectric.shadows.util.DataSource.toDataSource(SERVER + "/a1.mp3"), shadowOf(player).getDataSource());

        // the app's controls
        ad.redisplay();
        run(10);
        assertEquals(View.VISIBLE, activity.findViewById(com.sytanor.radio.jyvaeskylae.R.id.VideoView).getVisibility());
        // release drops the media player and stop drops the timer. Then a resize animation is
        // started with expand and removed with clearAnimations.
        ad.release();
        assertNull(field(ad, "mediaPlayer"));
        ad.stop();
        assertNull(field(ad, "timer"));
        ad.expand(100);
        run(10);
        ad.clearAnimations();
        assertNull(view.getAnimation());
        ad.hideAd();
        waitFor("hidden", new Callable<Boolean>() {
            public Boolean call() {
                return view.getVisibility() == View.GONE;
            }
        });
        // close needs a looper step before currentWebView is cleared.
        ad.close();
        run(10);
        assertNull(field(ad, "currentWebView"));
    }

    @Test
    public void closeAfterThePageGaveUpLeavesNoAnimationPending() throws Exception {
        engineAnswers(adJson("12", "<p/>", 30, 60));
        start();
        final BellemexWebView view = pageLoads("320", "50");
        waitFor("shown", visible(view));
        // the page's script reports no ad, then closes, before the view has blanked
        ad.onNoAd();
        ad.close();
        run(100);
        assertNull(field(ad, "currentWebView"));
        assertEquals(0, (int) (Integer) field(ad, "animationQueueCount"));
    }
}
