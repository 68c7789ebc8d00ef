package com.velmetec.apptronic;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.bellemex.widget.BellemexWebView;
import com.velmetec.apptronic.ui.LiquidAd;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import server.StubServer;

/**
 * Starts the app as Android does, with the stand-in of stubs/ serving a folder that a test fills,
 * and plays the parts of the browser and the media framework.
 */
public abstract class AdTestSupport {
    public static final String SERVER = "http://localhost:18080";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected StubServer server;
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;
    protected LiquidAd ad;

    @Before
    public void startServer() throws Exception {
        server = new StubServer(18080, folder.getRoot());
        media(SERVER + "/stream.mp3", 600000);
    }

    @After
    public void stopAll() throws Exception {
        if (controller != null) {
            ad.stop();
            controller.pause().stop().destroy();
            // the app's threads end before the next test's app starts
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if (java.util.Arrays.asList("PrerollPreload", "AdRequest", "AdLog").contains(thread.getName())) {
                    thread.join(20000);
                }
            }
        }
        server.stop();
    }

    /** Changes a setting of the manifest before the app starts. */
    protected static void setting(String key, String value) {
        Bundle metaData = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).applicationInfo.metaData;
        metaData.putString(key, value);
    }

    /** Media that the phone's media framework knows, with its duration. */
    protected static void media(String url, int durationMs) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(durationMs, 100));
    }

    protected File serve(String path, String content) throws Exception {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    protected AppActivity start() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        ad = (LiquidAd) activity.findViewById(com.sytanor.radio.jyvaeskylae.R.id.AdView);
        return activity;
    }

    /** Lets the main looper and the ad code's threads run, ms of the main looper's time a step. */
    protected static void run(long ms) throws InterruptedException {
        Thread.sleep(20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            if (condition.call()) {
                return;
            }
            run(20);
        }
        assertTrue("timed out waiting for " + what, condition.call());
    }

    protected static void waitForRequest(final StubServer server, final String part) throws Exception {
        waitFor(part, new Callable<Boolean>() {
            public Boolean call() {
                return requested(server, part);
            }
        });
    }

    protected static boolean requested(StubServer server, String part) {
        return count(server, part) > 0;
    }

    protected static int count(StubServer server, String part) {
        int count = 0;
        synchronized (server.requests) {
            for (String request : server.requests) {
                if (request.contains(part)) {
                    count++;
                }
            }
        }
        return count;
    }

    @SuppressWarnings("unchecked")
    protected static <T> T field(Object object, String name) throws Exception {
        for (Class<?> type = object.getClass(); ; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return (T) field.get(object);
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
    }

    protected BellemexWebView nextWebView() throws Exception {
        return field(ad, "nextWebView");
    }

    /** The view that the ad code gave its latest page, once it has one. */
    protected BellemexWebView loadedPage() throws Exception {
        waitFor("page", new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // a view already asked for its size shows an earlier ad
                BellemexWebView view = nextWebView();
                String url = view == null ? null : shadowOf((WebView) view).getLastLoadedUrl();
                return view != null && (shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null || url != null)
                        && (url == null || !url.startsWith("javascript:"));
            }
        });
        return nextWebView();
    }

    /** The browser's part: the page that the view was given finishes loading and answers its size. */
    protected BellemexWebView pageLoads(String width, String height) throws Exception {
        final BellemexWebView view = loadedPage();
        shadowOf((WebView) view).getWebChromeClient().onProgressChanged(view, 100);
        waitFor("size request", new Callable<Boolean>() {
            public Boolean call() {
                String url = shadowOf((WebView) view).getLastLoadedUrl();
                return url != null && url.startsWith("javascript:ad.onLoad(");
            }
        });
        ad.onLoad(width, height);
        return view;
    }
}
