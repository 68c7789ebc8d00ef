/*
 * Runs VastRetriever against VAST XML served by the AdTestSupport test server, using serve,
 * SERVER, requested, setting, start and activity from that base class. The builder methods put the
 * ad or media name into every impression, tracking and click URL. This lets the merged event lists
 * show which document supplied each entry. The tests cover wrapper following and event merging in
 * getVastAds, media preference and weighting in getVastAd, VastComparator's order, and the batch's
 * time limit and abort.
 */
package com.velmetec.apptronic.vast;

import static org.junit.Assert.*;

import com.velmetec.apptronic.AdTestSupport;
import com.velmetec.apptronic.ui.LiquidAd.PrerollURI;

import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VastRetrieverTest extends AdTestSupport {
    private VastRetriever retriever;

    @Before
    public void startApp() {
        setting("preroll_sid", "ad://test-none");
        start();
        // Fetched only after start(), because getInstance needs the started activity.
        retriever = VastRetriever.getInstance(activity);
    }

    /**
     * Builds a wrapper that points at target and adds its own impression, "start" and click
     * tracking URLs, each ending in name. A "bogus" tracking event sits beside them and is never
     * read by these tests.
     */
    static String wrapper(String target, String name) {
        return "<VAST version=\"2.0\"><Ad id=\"" + name + "\"><Wrapper><AdSystem>w</AdSystem><VASTAdTagURI>" + SERVER + "/" + target
                + "</VASTAdTagURI><Impression>" + SERVER + "/imp-" + name + "</Impression><Creatives><Creative><Linear>"
                + "<TrackingEvents><Tracking event=\"start\">" + SERVER + "/start-" + name + "</Tracking><Tracking event=\"bogus\">" + SERVER
                + "/x</Tracking></TrackingEvents><VideoClicks><ClickTracking>" + SERVER + "/click-" + name + "</ClickTracking></VideoClicks>"
                + "</Linear></Creative></Creatives></Wrapper></Ad></VAST>";
    }

    /**
     * Builds an inline ad with AdSystem "sys" and an "AdContext" extension holding "ctx", which
     * the first test reads back through the parsed model.
     */
    static String ad(String id, String creatives) {
        return "<Ad id=\"" + id + "\"><InLine><AdSystem>sys</AdSystem><AdTitle>t</AdTitle><Impression>" + SERVER + "/imp-" + id
                + "</Impression><Creatives>" + creatives + "</Creatives><Extensions><Extension type=\"AdContext\">ctx</Extension>"
                + "</Extensions></InLine></Ad>";
    }

    /**
     * Each creative lasts 00:01:15, which is 75 seconds. Its first MediaFile has the given type
     * and name, and its second is always video/mp4 second.mp4.
     */
    static String creative(String type, String media) {
        return "<Creative><Linear><Duration>00:01:15</Duration><TrackingEvents><Tracking event=\"start\">" + SERVER + "/start-" + media
                + "</Tracking></TrackingEvents><VideoClicks><ClickThrough>" + SERVER + "/landing</ClickThrough><ClickTracking>" + SERVER
                + "/click-" + media + "</ClickTracking></VideoClicks><MediaFiles><MediaFile type=\"" + type + "\">" + SERVER + "/" + media
                + "</MediaFile><MediaFile type=\"video/mp4\">" + SERVER + "/second.mp4</MediaFile></MediaFiles></Linear></Creative>";
    }

    /**
     * Weight is the only field that the tests vary between prerolls.
     */
    static PrerollURI preroll(String path, int weight) {
        return new PrerollURI(URI.create(SERVER + "/" + path), null, true, weight);
    }

    /**
     * Matches by identity, because each returned Vast is expected to hold the very PrerollURI
     * instance it was fetched for; returns null when none does.
     */
    static Vast of(List<Vast> vasts, PrerollURI preroll) {
        for (Vast vast : vasts) {
            if (vast.getPrerollURI() == preroll) {
                return vast;
            }
        }
        return null;
    }

    /**
     * The order of the paths matters, since List.equals compares elements position by position
     * with the event lists.
     */
    static List<URI> uris(String... paths) {
        List<URI> uris = new LinkedList<URI>();
        for (String path : paths) {
            uris.add(URI.create(SERVER + "/" + path));
        }
        return uris;
    }

    @Test
    public void getVastAdsFollowsWrapperMergesEventsAndTakesFirstPlayableMedia() throws Exception {
        // w1 reaches the inline document in one hop, while w2 needs two wrappers (w2 then w3).
        serve("w1.xml", wrapper("inline.xml", "w1"));
        serve("w2.xml", wrapper("w3.xml", "w2"));
        serve("w3.xml", wrapper("inline.xml", "w3"));
        // the first creative's media is neither video nor audio
        serve("inline.xml", "<VAST>" + ad("in-1", creative("application/x-shockwave-flash", "a.swf") + creative("audio/mpeg", "a.mp3")) + "</VAST>");
        serve("two.xml", "<VAST>" + ad("first", creative("video/mp4", "v.mp4")) + ad("second", creative("audio/mpeg", "b.mp3")) + "</VAST>");
        // Truncated XML, which is expected to drop this preroll from the results.
        serve("broken.xml", "<VAST><Ad><InLine>");
        serve("bare.xml", "<VAST><Ad id=\"bare\"><Wrapper><AdSystem>w</AdSystem><VASTAdTagURI>" + SERVER
                + "/escaped.xml</VASTAdTagURI><Impression>" + SERVER + "/imp-bare</Impression></Wrapper></Ad></VAST>");
        serve("escaped.xml", "<VAST>" + ad("esc", creative("video/mp4", "e.mp4?u=a%2Fb%20c")) + "</VAST>");
        PrerollURI chain = preroll("w1.xml", 1);
        PrerollURI deep = preroll("w2.xml", 1);
        PrerollURI two = preroll("two.xml", 2);
        PrerollURI broken = preroll("broken.xml", 1);
        PrerollURI unweighted = preroll("never.xml", 0);
        PrerollURI bare = preroll("bare.xml", 1);

        // Six prerolls give three results: deep fails at its second wrapper, broken does not
        // parse, and the weight-0 one is never requested.
        List<Vast> vasts = retriever.getVastAds(Arrays.asList(chain, deep, two, broken, unweighted, bare));
        assertEquals(3, vasts.size());
        assertFalse(requested(server, "/never.xml"));
        // a second wrapper ends the chain
        assertTrue(requested(server, "/w3.xml"));
        assertNull(of(vasts, deep));

        Vast vast = of(vasts, chain);
        // The PrerollURI is left pointing at the inline document the chain resolved to, not at
        // w1.xml.
        assertEquals(URI.create(SERVER + "/inline.xml"), chain.getUri());
        assertEquals(URI.create(SERVER + "/a.mp3"), vast.getMediaURI());
        assertEquals("audio/mpeg", vast.getMediaMimetype());
        assertTrue(vast.isClosable());
        // In each merged list, the wrapper's URL comes before the inline ad's.
        assertEquals(uris("imp-w1", "imp-in-1"), vast.getEvents().get("impression"));
        assertEquals(uris("start-w1", "start-a.mp3"), vast.getEvents().get("start"));
        assertEquals(uris("click-w1"), vast.getEvents().get("click"));
        Vast.Ad.InLine inline = vast.getAds().get(0).getInLine();
        // 00:01:15 parses to 75 seconds.
        assertEquals(75, inline.getCreatives().get(0).getLinear().getDuration());
        assertEquals("ctx", inline.getExtensions().getExtension("AdContext"));
        assertEquals("sys", inline.getSystem());

        vast = of(vasts, two);
        // Both ads in one document are kept, and the media and click-through come from the first
        // ad's video.
        assertEquals(2, vast.getAds().size());
        assertEquals("second", vast.getAds().get(1).getId());
        assertEquals(URI.create(SERVER + "/v.mp4"), vast.getMediaURI());
        assertEquals(URI.create(SERVER + "/landing"), vast.getClickURI());
        assertEquals(uris("click-v.mp4"), vast.getEvents().get("click"));

        // a wrapper without creatives is followed too, and escapes in tracking URLs stay as they are
        vast = of(vasts, bare);
        // The bare wrapper has no creatives but still adds its impression ahead of the inline
        // ad's.
        assertEquals(uris("imp-bare", "imp-esc"), vast.getEvents().get("impression"));
        assertEquals(uris("start-e.mp4?u=a%2Fb%20c"), vast.getEvents().get("start"));
    }

    @Test
    public void getVastAdPrefersGivenMediaAndPicksByWeight() throws Exception {
        serve("a.xml", "<VAST>" + ad("a", creative("video/mp4", "a.mp4")) + "</VAST>");
        serve("b.xml", "<VAST>" + ad("b", creative("video/mp4", "b.mp4")) + "</VAST>");
        serve("none.xml", "<VAST>" + ad("n", "") + "</VAST>");
        // Each round builds fresh PrerollURI objects, because a fetch may rewrite a PrerollURI's
        // URI.
        for (int i = 0; i < 5; i++) {
            List<PrerollURI> prerolls = Arrays.asList(preroll("a.xml", 1), preroll("b.xml", 1000000), preroll("none.xml", 1000000));
            // Holding a.mp4 in the given media set makes "a" win despite its weight of 1 against
            // 1000000.
            assertEquals("a", retriever.getVastAd(prerolls, new HashSet<URI>(uris("a.mp4"))).getAds().get(0).getId());
            prerolls = Arrays.asList(preroll("a.xml", 1), preroll("b.xml", 1000000), preroll("none.xml", 1000000));
            // With no preferred media, "b" wins: none.xml weighs just as much, but it has no
            // creative to play.
            assertEquals("b", retriever.getVastAd(prerolls, new HashSet<URI>()).getAds().get(0).getId());
        }
        // A list whose only ad has no playable media yields null.
        assertNull(retriever.getVastAd(Arrays.asList(preroll("none.xml", 1)), new HashSet<URI>()));

        List<Vast> sorted = new LinkedList<Vast>();
        for (int weight : new int[] { 1, 3, 2 }) {
            Vast vast = new Vast();
            vast.setPrerollURI(preroll("x", weight));
            sorted.add(vast);
        }
        // Sorts by weight, heaviest first, so 1, 3, 2 becomes 3, 2, 1.
        Collections.sort(sorted, new VastComparator());
        assertEquals(3, sorted.get(0).getPrerollURI().getWeight());
        assertEquals(1, sorted.get(2).getPrerollURI().getWeight());
    }

    @Test
    public void timeLimitAndAbortEndTheBatch() throws Exception {
        // This socket accepts connections but never answers, so any fetch to port 18081 hangs
        // until something breaks it off.
        ServerSocket silent = new ServerSocket(18081);
        try {
            final List<PrerollURI> slow = Arrays.asList(new PrerollURI(URI.create("http://localhost:18081/slow.xml"), null, true, 1));
            long start = System.currentTimeMillis();
            // The batch gives up with no results once its time limit runs out; the elapsed time
            // must fall between 5 and 9 seconds.
            assertEquals(0, retriever.getVastAds(slow).size());
            long took = System.currentTimeMillis() - start;
            assertTrue(took >= 5000 && took < 9000);
            // Accepts and closes the connection left by the timed-out fetch, so the next accept
            // returns the new batch's connection.
            silent.accept().close();

            // A one-element array, because the anonymous Runnable cannot assign a local variable.
            final Exception[] thrown = { null };
            Thread batch = new Thread(new Runnable() {
                public void run() {
                    try {
                        retriever.getVastAds(slow);
                    } catch (Exception e) {
                        thrown[0] = e;
                    }
                }
            });
            batch.start();
            // Waits until the batch's fetch has connected, so abort lands while a request is in
            // flight.
            Socket fetch = silent.accept();
            retriever.abort();
            // the fetch in flight is broken off, not waited for
            batch.join(2000);
            // getVastAds must end by throwing VastAbortException rather than returning an empty
            // list.
            assertTrue(thrown[0] instanceof VastRetriever.VastAbortException);
            fetch.close();
        } finally {
            // Frees port 18081 even when an assertion fails.
            silent.close();
        }
    }
}
