/*
 * Robolectric tests of AdManager, run on the activity that AdTestSupport starts. They cover
 * building ad URLs from sids, keeping only responses with status OK, canned test zones, and the
 * timeout and abort of requests. A final test checks AdUtil.replaceURIParameters.
 */
package com.bellemex.widget;

import static org.junit.Assert.*;

import com.velmetec.apptronic.AdTestSupport;
import com.velmetec.apptronic.util.AdUtil;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest extends AdTestSupport {
    private AdManager adManager;

    @Before
    public void startApp() {
        setting("preroll_sid", "ad://test-none");
        start();
        adManager = AdManager.getInstance(activity);
    }

    @Test
    public void createAdUrlSendsSidDeviceValuesAndTheSidsQuery() throws Exception {
        String url = adManager.createAdUrl(new URI("ad://zone-b/x?foo=1")).toString();
        assertEquals("http://engine.bellemex.com/map/engine/sdk?sid=zone-b&coordinates=&ver=2.2&mode=0&uuid=" + adManager.getDic().getUuid()
                + "&deviceManufacturer=robolectric&deviceModel=robolectric&deviceVersion=15&deviceOsPlatform=Android&deviceLocale=en_US"
                + "&operator=&countryCode=&screenWidth=320&screenHeight=470&connectionType=&foo=1", url);
        // A test zone URI comes back unchanged, while null and a non-ad scheme give null.
        assertEquals(new URI("ad://test-button-1"), adManager.createAdUrl(new URI("ad://test-button-1")));
        assertNull(adManager.createAdUrl(null));
        assertNull(adManager.createAdUrl(new URI("file:/x")));
    }

    @Test
    public void retrieveAdKeepsOnlyStatusOk() throws Exception {
        serve("ok.json", "{\"status\":\"OK\",\n\"code\":\"<p/>\"}");
        serve("noad.json", "{\"status\":\"noad\"}");
        serve("error.json", "{\"status\":\"error\",\"errorText\":\"broken\"}");
        serve("bad.json", "<html>");
        // Only status OK yields an object; "noad", "error", a body that is not JSON and a file
        // that is not served all give null.
        JSONObject ad = adManager.retrieveAd(new URI(SERVER + "/ok.json"));
        assertEquals("<p/>", ad.getString("code"));
        assertTrue(requested(server, "/ok.json"));
        for (String name : new String[] { "noad", "error", "bad", "missing" }) {
            assertNull(name, adManager.retrieveAd(new URI(SERVER + "/" + name + ".json")));
        }
        // canned test zones
        assertEquals("1315", adManager.retrieveAd(new URI("ad://test-button-1")).getString("adId"));
        assertTrue(adManager.retrieveAd(new URI("ad://test-stream-1")).getString("code").contains("url=\"" + SERVER + "/smartclip-wrapper.xml\""));
        assertNull(adManager.retrieveAd(new URI("ad://test-other")));
    }

    @Test
    public void requestAdLetsTimeoutsThroughAndAbortEndsARequest() throws Exception {
        // the engine down is no ad
        final URI url = new URI("ad://zone-c");
        // Nothing is listening yet, so the refused connection must come back as null, not as an
        // exception.
        assertNull(adManager.requestAd(url));
        // an engine that never answers times out
        final ServerSocket silent = new ServerSocket(80, 50, java.net.InetAddress.getByName("127.0.0.1"));
        try {
            long start = System.currentTimeMillis();
            try {
                adManager.requestAd(url);
                fail("no timeout");
            } catch (SocketTimeoutException e) {
                assertTrue(System.currentTimeMillis() - start >= 4900);
            }

            // The result starts out non-null, so assertNull proves that the thread really stored
            // null.
            final JSONObject[] result = { new JSONObject() };
            Thread request = new Thread(new Runnable() {
                public void run() {
                    try {
                        result[0] = adManager.requestAd(url);
                    } catch (Exception e) {
                        result[0] = null;
                    }
                }
            });
            request.start();
            // accept waits until the request is connected, and the 300 ms sleep lets it block in
            // its read before the abort.
            Socket accepted = silent.accept();
            Thread.sleep(300);
            start = System.currentTimeMillis();
            adManager.abortRequest();
            request.join(5000);
            // Aborting must end the request within 2 s, well before its 5 s read timeout.
            assertTrue(System.currentTimeMillis() - start < 2000);
            assertNull(result[0]);
            accepted.close();
        } finally {
            silent.close();
        }
    }

    @Test
    public void replaceURIParametersFillsRandomAppIdAndPathParts() throws Exception {
        String replaced = AdUtil.replaceURIParameters("r=*RANDOM*&a=*APPID*&p=*@2*&q=*@1*&p2=*@2*", new URI("ad://zone/first/second"), activity);
        // *RANDOM* becomes ten digits, *APPID* becomes app1, and *@n* becomes the nth path part
        // counted from 1, even when it is used twice.
        assertTrue(replaced, replaced.matches("r=[0-9]{10}&a=app1&p=second&q=first&p2=second"));
    }
}
