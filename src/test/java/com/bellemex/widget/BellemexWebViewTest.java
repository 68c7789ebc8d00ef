/*
 * Robolectric tests of BellemexWebView that drive its chrome and web view clients, taken from the
 * shadow, directly. They check that the loaded notification fires at 100% progress once per reset
 * and that a cancelled load uses it up. They also check that a link no app can open is absorbed
 * without counting a click, and what the geolocation prompt's buttons report back to the page.
 */
package com.bellemex.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class BellemexWebViewTest {
    private BellemexWebView view;
    private WebChromeClient chrome;

    @Before
    public void createView() {
        view = new BellemexWebView(Robolectric.buildActivity(Activity.class).setup().get());
        // The view's own chrome client, so progress and prompts can be raised without loading a
        // page.
        chrome = shadowOf((WebView) view).getWebChromeClient();
    }

    @Test
    public void urlLoadedFiresOncePerReset() {
        final int[] loaded = { 0 };
        view.setOnUrlLoadedListener(new BellemexWebView.OnUrlLoadedListener() {
            public void onUrlLoaded() {
                loaded[0]++;
            }
        });
        // 50% fires nothing, and two 100% reports in a row fire only once.
        chrome.onProgressChanged(view, 50);
        assertEquals(0, loaded[0]);
        chrome.onProgressChanged(view, 100);
        chrome.onProgressChanged(view, 100);
        assertEquals(1, loaded[0]);
        view.resetOnLoad();
        chrome.onProgressChanged(view, 100);
        assertEquals(2, loaded[0]);
        // a cancelled load uses up the notification without firing it
        view.resetOnLoad();
        view.setCancelled(true);
        chrome.onProgressChanged(view, 100);
        view.setCancelled(false);
        chrome.onProgressChanged(view, 100);
        assertEquals(2, loaded[0]);
    }

    @Test
    public void linkThatNoAppOpensIsDroppedUncounted() {
        final int[] clicks = { 0 };
        view.setAdClickListener(new BellemexWebView.AdClickListener() {
            public void onAdClicked() {
                clicks[0]++;
            }
        });
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(shadowOf((WebView) view).getWebViewClient().shouldOverrideUrlLoading(view, "nosuchapp://open"));
        assertEquals(0, clicks[0]);
    }

    @Test
    public void geolocationPromptAnswersThePage() {
        final List<String> answers = new ArrayList<String>();
        GeolocationPermissions.Callback callback = new GeolocationPermissions.Callback() {
            public void invoke(String origin, boolean allow, boolean retain) {
                answers.add(origin + " " + allow + " " + retain);
            }
        };
        // Three prompts are answered with the positive button, the negative button and a cancel.
        // The expected answers show a cancel counting as a denial, and retain is false in all
        // three.
        chrome.onGeolocationPermissionsShowPrompt("http://ads.example", callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        chrome.onGeolocationPermissionsShowPrompt("http://ads.example", callback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        chrome.onGeolocationPermissionsShowPrompt("http://ads.example", callback);
        ShadowDialog.getLatestDialog().cancel();
        // Runs the queued main-looper work so the cancel's answer is recorded before the
        // assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("[http://ads.example true false, http://ads.example false false, http://ads.example false false]", answers.toString());
    }
}
