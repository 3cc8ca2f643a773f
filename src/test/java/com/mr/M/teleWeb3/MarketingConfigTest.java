/*
 * Checks how MainActivity reacts to the remote marketing config by serving that config from a
 * local HTTP server. Every https URL the JVM opens is redirected to that server, and each test
 * sets the body to return. `run` starts an activity, waits until the server has answered, then
 * briefly waits for any activity the app starts. The request counter and the static interstitial
 * flag are shared across tests.
 */
package com.mr.M.teleWeb3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Serves the marketing config from 127.0.0.1: the app's https requests are routed there, so the
 * URL in the code stays as it is. A null body answers 500.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketingConfigTest {
    /**
     * This counts answered requests, so tests can wait for a fetch or prove that none happened.
     */
    private static final AtomicInteger served = new AtomicInteger();
    /**
     * The field is volatile because the server thread reads it while the test thread sets it.
     */
    private static volatile String body;

    @BeforeClass
    public static void serve() throws IOException {
        // Port 0 lets the system pick a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String answer = body;
            byte[] bytes = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
            // A length of -1 means no body; a null body answers 500 with no content.
            exchange.sendResponseHeaders(answer == null ? 500 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            // The count rises only after the body is written, so a waiter never sees a half-sent
            // answer.
            served.incrementAndGet();
        });
        server.start();
        int port = server.getAddress().getPort();
        // A URL stream handler factory can be set only once per JVM, hence `@BeforeClass`;
        // returning null leaves every other protocol on its default handler.
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) throws IOException {
                // `getFile` keeps the path and query but drops the original host.
                return new URL("http", "127.0.0.1", port, url.getFile()).openConnection();
            }
        });
    }

    @After
    public void noInterstitialShown() {
        // The static flag outlives the activity, so it is reset to keep tests independent.
        MainActivity.haveIShown = false;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // This polls for at most 200 × 25 ms, about 5 seconds, idling the looper each time so
        // main-thread callbacks can run.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts MainActivity with the config serving json and returns what it opened, or null. */
    private static Intent run(String json) throws InterruptedException {
        body = json;
        int before = served.get();
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> served.get() > before);
        Application application = RuntimeEnvironment.getApplication();
        // Tests expecting nothing still finish, after about 300 ms.
        long settled = System.nanoTime() + 300_000_000L;
        await(() -> shadowOf(application).peekNextStartedActivity() != null || System.nanoTime() > settled);
        return shadowOf(application).getNextStartedActivity();
    }

    @Test
    public void laterRunsOpenAChangedYoutubeLinkOnce() throws InterruptedException {
        // The first run only records "firstTIme" as "1"; a later run opens the id before the
        // comma, and the same id again opens nothing.
        assertNull(run("{\"youtubeLinkShare\":\"abc123,x\"}"));
        assertEquals("1", Utils.getSharedPrefString("firstTIme"));
        assertEquals("vnd.youtube:abc123", run("{\"youtubeLinkShare\":\"abc123,x\"}").getDataString());
        assertNull(run("{\"youtubeLinkShare\":\"abc123,x\"}"));

        MainActivityTest.onlyABrowserHandlesViews();
        // A new id is used so it counts as changed; with only a browser, the YouTube scheme falls
        // back to a web watch link.
        assertEquals("http://www.youtube.com/watch?v=def456",
                run("{\"youtubeLinkShare\":\"def456,x\"}").getDataString());
    }

    @Test
    public void aNetworkErrorToastsAndABodyWithoutTheKeyOpensNothing() throws InterruptedException {
        run(null);
        assertTrue(ShadowToast.showedToast("Some Error occurred"));

        // This run's outcome is not checked; it makes the next run a later one.
        run("{\"youtubeLinkShare\":\"abc123,x\"}");
        assertNull(run("{\"other\":\"abc123,x\"}"));
    }

    @Test
    public void resumesStopFetchingTheConfigOnceAnInterstitialHasShown() throws InterruptedException {
        MainActivity.haveIShown = true;
        int before = served.get();
        run("{\"youtubeLinkShare\":\"abc123,x\"}");
        // No request reached the server once an interstitial had shown.
        assertEquals(before, served.get());
    }
}
