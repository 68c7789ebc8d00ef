/*
 * Starts a local HTTP server before each test and checks Util's download, filename, bitmap-loading
 * and reflection-sizing helpers against it. The server's reply depends only on the request path: a
 * gzip body, a 304, redirects, a 404, a 500, or otherwise a plain 200 with the body "hello". The
 * handler stores each request's If-Modified-Since header in a shared field, so a test reads it
 * right after the fetch it concerns, before any other request replaces it.
 */
package com.velmetec.apptronic.util;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.zip.GZIPOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {
    private HttpServer http;
    private String base;
    /**
     * Overwritten on every request, and null when the request carried no If-Modified-Since header.
     */
    private String ifModifiedSince;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so base can only be built from the bound
        // address once the server has started.
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                // Read before the path is checked, so the 304 branch reports the header too.
                ifModifiedSince = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                byte[] body = "hello".getBytes("UTF-8");
                int status = 200;
                if (path.equals("/gzip")) {
                    ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                    GZIPOutputStream gzip = new GZIPOutputStream(zipped);
                    gzip.write(body);
                    gzip.close();
                    body = zipped.toByteArray();
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                } else if (path.equals("/cond")) {
                    status = 304;
                } else if (path.startsWith("/moved")) {
                    status = 302;
                    // Only "/moved" itself leads to /plain, and any longer /moved path points back
                    // at itself, so "/moved-loop" redirects forever.
                    exchange.getResponseHeaders().set("Location", path.equals("/moved") ? base + "/plain" : base + path);
                } else if (path.equals("/missing")) {
                    status = 404;
                } else if (path.equals("/error")) {
                    status = 500;
                }
                // A length of -1 tells the server that no body follows, which matches writing the
                // body only for 200.
                exchange.sendResponseHeaders(status, status == 200 ? body.length : -1);
                OutputStream out = exchange.getResponseBody();
                if (status == 200) {
                    out.write(body);
                }
                out.close();
            }
        });
        http.start();
        base = "http://localhost:" + http.getAddress().getPort();
    }

    @After
    public void stopServer() {
        http.stop(0);
    }

    /**
     * Drains the stream in 256-byte chunks, closes it and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    @Test
    public void fetchFileGetsBodyFollowsRedirectsUnpacksGzipAndHonoursNotModified() throws Exception {
        assertEquals("hello", read(Util.fetchFile(base + "/plain", null).getIn()));
        // A null date must send no If-Modified-Since header at all.
        assertNull(ifModifiedSince);
        // The body comes from /plain, reached through the 302.
        assertEquals("hello", read(Util.fetchFile(base + "/moved", "").getIn()));
        assertEquals("hello", read(Util.fetchFile(base + "/gzip", null).getIn()));
        // /cond always answers 304, and with a date given, fetchFile must report "not modified"
        // with no stream instead of failing.
        Util.HttpResult result = Util.fetchFile(base + "/cond", "Tue, 15 Dec 2026 10:00:00 GMT");
        assertTrue(result.isNotModified());
        assertNull(result.getIn());
        assertEquals("Tue, 15 Dec 2026 10:00:00 GMT", ifModifiedSince);
    }

    @Test
    public void fetchFileFailures() throws Exception {
        try {
            // The same 304 with no date is expected to fail with a plain IOException, not a
            // FileNotFoundException.
            Util.fetchFile(base + "/cond", null);
            fail("304 without a date");
        } catch (IOException e) {
            assertFalse(e instanceof FileNotFoundException);
        }
        try {
            Util.fetchFile(base + "/missing", null);
            fail("404");
        } catch (FileNotFoundException e) {
            // The exception message is expected to be exactly the requested URL.
            assertEquals(base + "/missing", e.getMessage());
        }
        try {
            Util.fetchFile(base + "/error", null);
            fail("500");
        } catch (IOException e) {
            // The message must begin with "HTTP not OK:" followed by the status code.
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP not OK:500"));
        }
        try {
            // This path redirects to itself, so the test only checks that fetchFile stops with an
            // IOException and does not loop forever.
            Util.fetchFile(base + "/moved-loop", null);
            fail("endless redirects");
        } catch (IOException e) {
            // given up
        }
    }

    @Test
    public void getFilenameKeepsTheUrlsExtension() {
        // Only the last path segment's extension counts, so the dot in the "a.b" folder is not
        // used.
        assertEquals("icon7.png", Util.getFilename("icon7", "http://example.com/a.b/logo.png"));
    }

    @Test
    public void loadBitmapDecodesAndClosesTheStream() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final boolean[] closed = { false };
        // The close override records the call, because loadBitmap is expected to close the stream
        // it decodes.
        InputStream in = new ByteArrayInputStream(png.toByteArray()) {
            public void close() {
                closed[0] = true;
            }
        };
        BitmapDrawable drawable = Util.loadBitmap(RuntimeEnvironment.getApplication().getResources(), in);
        assertEquals(30, drawable.getBitmap().getWidth());
        assertEquals(20, drawable.getBitmap().getHeight());
        assertTrue(closed[0]);
    }

    /**
     * Worked numbers for the first case: a 100×100 square with width 320 becomes 200 wide, and its
     * height is 50 + 200 + 100 = 350. With the height capped at 175, the side drops to 100, and 25
     * + 100 + 50 = 175.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void getReflectedBitmapSizes() {
        // a quarter for the top padding, the image, and a half-height reflection
        assertSize(200, 350, Util.getReflectedBitmap(null, 0, square(), 320, 400));
        // too tall: the width shrinks in proportion
        assertSize(100, 175, Util.getReflectedBitmap(null, 0, square(), 320, 175));
        // a side of 0: the unreflected copy
        assertSize(100, 100, Util.getReflectedBitmap(null, 0, square(), 1, 400));
        // a decoded (immutable) image already at the size: scaling hands back the image itself
        assertSize(100, 175, Util.getReflectedBitmap(null, 0, square().copy(Bitmap.Config.ARGB_8888, false), 160, 400));
        // A 1000×1 image is expected back at its own size and not recycled, so the returned
        // drawable never wraps a freed bitmap.
        BitmapDrawable wide = Util.getReflectedBitmap(null, 0, Bitmap.createBitmap(new int[1000], 1000, 1, Bitmap.Config.ARGB_8888), 320, 400);
        assertFalse(wide.getBitmap().isRecycled());
        assertSize(1000, 1, wide);
    }

    /**
     * Builds a new mutable bitmap on each call, so no case reuses another case's input.
     */
    private static Bitmap square() {
        return Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
    }

    private static void assertSize(int width, int height, BitmapDrawable drawable) {
        assertEquals(width, drawable.getBitmap().getWidth());
        assertEquals(height, drawable.getBitmap().getHeight());
    }
}
