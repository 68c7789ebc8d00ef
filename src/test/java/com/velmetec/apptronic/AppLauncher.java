package com.velmetec.apptronic;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.bellemex.widget.BellemexWebView;
import com.velmetec.apptronic.ui.LiquidAd;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * Starts the app as Android does and lets it run for app.seconds seconds (default 20), against the
 * stand-in of stubs/ (see stubs/start-app), printing what the ad view does. It plays the parts of
 * the phone's media framework, which knows the stand-in's stream and preroll media, and of the
 * browser, whose pages finish loading and answer their size.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:18080/stream.mp3"), new ShadowMediaPlayer.MediaInfo(3600000, 500));
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(10000, 500);
            }
        });
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        LiquidAd ad = (LiquidAd) activity.findViewById(com.sytanor.radio.jyvaeskylae.R.id.AdView);
        Set<String> answered = new HashSet<String>();
        String state = "";
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("app.seconds", 20);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            for (int i = 0; i < ad.getChildCount(); i++) {
                BellemexWebView view = (BellemexWebView) ad.getChildAt(i);
                ShadowWebView.LoadDataWithBaseURL data = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
                String page = System.identityHashCode(view) + " " + data + " " + shadowOf((WebView) view).getLastLoadedUrl();
                // an empty page asks nothing, so the view's earlier javascript:ad.onLoad is not answered again
                if (answered.add(page) && (data == null || data.data.length() > 0)) {
                    String url = shadowOf((WebView) view).getLastLoadedUrl();
                    if (url != null && url.startsWith("javascript:ad.onLoad(")) {
                        System.out.println("app: page answers its size");
                        ad.onLoad("320", "50");
                    } else if (url != null || data != null) {
                        System.out.println("app: page loaded in view " + view.getId() + (url != null ? ": " + url : ""));
                        shadowOf((WebView) view).getWebChromeClient().onProgressChanged(view, 100);
                    }
                }
            }
            if (!state.equals(ad.getAdState().toString())) {
                state = ad.getAdState().toString();
                System.out.println("app: " + state);
            }
        }
        activity.finish();
    }
}
