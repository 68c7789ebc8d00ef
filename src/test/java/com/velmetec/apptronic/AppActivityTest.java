/*
 * Drives the whole activity through start(), then checks the screen it builds, the faded stream
 * and the preroll request, and how ad events are stored in the adevents table and sent to the
 * logging path of the configured server. The two logging tests fail the server in different ways.
 * One stops it, so the event waits in the table until triggerLog sends it to a new server on the
 * same port. The other points the server setting at a path that answers 404, after which the event
 * is removed and not sent again.
 */
package com.velmetec.apptronic;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.media.MediaPlayer;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bellemex.widget.AdManager;
import com.sytanor.radio.jyvaeskylae.R;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest extends AdTestSupport {

    @Test
    public void startBuildsScreenPlaysFadedStreamAndRequestsPreroll() throws Exception {
        start();
        final MediaPlayer stream = field(activity, "streamPlayer");
        // 0.2 is the faded level the stream starts at; the preroll tests check that it returns to
        // 1.0 once the ad ends.
        assertEquals(0.2f, shadowOf(stream).getLeftVolume(), 0.001f);
        assertTrue(ad.isShown());
        assertTrue(activity.findViewById(R.id.VideoView) instanceof SurfaceView);
        assertTrue(activity.findViewById(R.id.AdCounter) instanceof TextView);
        assertTrue(activity.findViewById(R.id.AdClose) instanceof Button);
        assertEquals(View.GONE, activity.findViewById(R.id.WebBusyIndicator_ProgressBar).getVisibility());
        // setting() is not called here, so the server comes from the manifest and must match the
        // port that startServer opened.
        assertEquals(SERVER, activity.getServer());
        assertEquals("app1", activity.getAppId());

        // the preroll zone test-stream-1 points at the wrapper on the app's server
        waitForRequest(server, "/smartclip-wrapper.xml");
        // The stream starts asynchronously, so its STARTED state is polled rather than asserted
        // once.
        waitFor("stream", new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(stream).getState() == ShadowMediaPlayer.State.STARTED;
            }
        });
    }

    @Test
    public void adEventsAreSentWithUidAndKeptWhileServerIsDown() throws Exception {
        // With the server stopped before start(), each send fails at the connection and the event
        // stays in the table.
        server.stop();
        setting("preroll_sid", "ad://test-none");
        start();
        // no preroll: the no-ad event is stored, and can't be sent
        waitFor("noad event", new Callable<Boolean>() {
            public Boolean call() {
                return storedEvents() == 1;
            }
        });
        // The pause gives a send attempt time to run; the count still being 1 shows that a failed
        // send neither drops nor duplicates the row.
        Thread.sleep(500);
        assertEquals(1, storedEvents());

        // A fresh StubServer on port 18080 brings the endpoint back, and triggerLog then empties
        // the table; the request must carry the uuid that AdManager holds.
        server = new StubServer(18080, folder.getRoot());
        activity.triggerLog();
        waitFor("sent", new Callable<Boolean>() {
            public Boolean call() {
                return storedEvents() == 0;
            }
        });
        String uid = AdManager.getInstance(activity).getDic().getUuid();
        assertTrue(requested(server, "/logging/ad.php?event=noad&uid=" + uid + "&type=preroll&adsystem=bellemex&zone=test-none"));
    }

    @Test
    public void adEventAnsweredWithoutSuccessIsSentOnce() throws Exception {
        // the stand-in answers 404 to a server path it doesn't have: a retry would not change that
        setting("server", SERVER + "/gone");
        setting("preroll_sid", "ad://test-none");
        start();
        waitForRequest(server, "/gone/logging/ad.php?event=noad");
        waitFor("event removed", new Callable<Boolean>() {
            public Boolean call() {
                return storedEvents() == 0;
            }
        });
        // The sleep and run(100) give this second send, if any, time to happen before the request
        // count is checked.
        activity.triggerLog();
        Thread.sleep(500);
        run(100);
        assertEquals(1, count(server, "/gone/logging/ad.php?event=noad"));
    }

    /**
     * Reads the table through the activity's own database; the cursor is closed on every poll so
     * that repeated calls from waitFor leave none open.
     */
    private int storedEvents() {
        Cursor cursor = activity.getDBUtil().getDb().rawQuery("SELECT count(*) FROM adevents", null);
        cursor.moveToFirst();
        int count = cursor.getInt(0);
        cursor.close();
        return count;
    }
}
