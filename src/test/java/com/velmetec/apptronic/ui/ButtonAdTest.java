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

    private void engineAnswers(String json) throws Exception {
        serve("map/engine/sdk", json);
    }

    private static String adJson(String adId, String code, int showTime, int updateFrequency) {
        return "{\"status\":\"ok\",\"adId\":\"" + adId + "\",\"code\":\"" + code + "\",\"showTime\":" + showTime
                + ",\"updateFrequency\":" + updateFrequency + ",\"inAnimation\":\"up (fade)\",\"outAnimation\":\"down\"}";
    }

    private static String html(BellemexWebView view) {
        return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
    }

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
        assertTrue(requested(server, "event=noad"));
        BellemexWebView first = pageLoads("320", "50");
        assertTrue(html(first).contains("<p>first</p>"));
        waitFor("first shown", visible(first));
        waitForRequest(server, "event=impression&uid=");
        assertTrue(requested(server, "adid=1001&type=button&adsystem=bellemex&zone=zone-a"));

        // after showTime it goes out, after updateFrequency the next ad comes, in the other view
        engineAnswers(adJson("1002", "<p>second</p>", 30, 60));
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
        assertEquals(60, ad.getUpdateFrequency());
    }
}
