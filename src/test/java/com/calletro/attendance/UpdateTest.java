/*
 * Drives the bridge's update jobs end to end against an HttpServer on a free local port, watching
 * the scripts the page gets, the activities started and the notifications posted. Every response
 * sends its first 100 bytes and flushes before the rest, so /slow.apk holds a download open until
 * the release latch opens. serve() publishes the port in the att.port property, which the https
 * handler in installUpdateTakesShaAndSizeFromTheSidecar reads on each connection. The jobs run off
 * the main thread, so checks wait with await, awaitStarted and awaitJs instead of asserting at
 * once.
 */
package com.calletro.attendance;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// The update jobs against a local HTTP server: /a.apk, /slow.apk (waits on `release`) and any *.json as `meta`.
@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends LaunchedApp {

    /**
     * 5000 bytes from a fixed seed, so every run serves the same body; expected hash and size are
     * computed from this array.
     */
    static final byte[] APK = new byte[5000];
    static { new Random(7).nextBytes(APK); }

    HttpServer server;
    /**
     * Written by the test thread and read by server threads; it must be set before any .json
     * request.
     */
    volatile String meta;
    /**
     * Also opened in stop(), so a /slow response still waiting ends with the test.
     */
    final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void serve() throws IOException {
        // Port 0 lets the system pick a free port; url() and att.port read it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A pool lets /a.apk be served while a /slow.apk handler sits on the latch.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            // Any path ending in .json gets meta; every other path gets the APK bytes.
            byte[] body = path.endsWith(".json") ? meta.getBytes("UTF-8") : APK;
            ex.sendResponseHeaders(200, body.length);
            // A body shorter than 100 bytes, such as a 60-byte JSON, is sent whole here and the
            // second write sends zero bytes.
            int head = Math.min(100, body.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body, 0, head);
                os.flush();
                // Waits at most 10 s, so a test that never counts down still finishes.
                if (path.startsWith("/slow")) { release.await(10, TimeUnit.SECONDS); }
                os.write(body, head, body.length - head);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so the interrupt is wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        System.setProperty("att.port", "" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        // Counting down before stopping frees any handler still waiting on the latch.
        release.countDown();
        server.stop(0);
    }

    String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    void awaitJs(String part) throws InterruptedException {
        // pageJs keeps every script, so the match may be any earlier one, not only the last.
        await("ran " + part, () -> pageJs.stream().filter(js -> js.contains(part)).findFirst().orElse(null));
    }

    // Lets finishLater() release the download lock; it clears the notification then.
    void endDownload() throws InterruptedException {
        NotificationManager nm = act.getSystemService(NotificationManager.class);
        // Moves the main Looper clock 5 s at a time, at most 500 rounds, until no notification is
        // left.
        for (int i = 0; i < 500 && !shadowOf(nm).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            Thread.sleep(20);
        }
        // Clearing pageJs keeps the next awaitJs from matching a script from the previous install.
        pageJs.clear();
    }

    void assertInstallerOnApk(Intent i) throws Exception {
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("application/vnd.android.package-archive", i.getType());
        // The data URI is read through the content resolver and must give exactly the served
        // bytes.
        assertArrayEquals(APK, read(i.getData()));
    }

    @Test
    public void installDownloadsChecksAndOpensTheInstaller() throws Exception {
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        // Upper-case hex here and lower-case elsewhere, so both cases are expected to pass.
        bridge.install(url("/a.apk"), sha(APK).toUpperCase(), APK.length);
        assertInstallerOnApk(awaitStarted());
        assertTrue(pageJs.toString(), pageJs.contains("window.__updProgress&&window.__updProgress(100)"));
        assertTrue(pageJs.contains("window.__updStage&&window.__updStage('install')"));
        // A notification is still posted after the installer opens.
        assertFalse(shadowOf(act.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void wrongShaWrongSizeOrNoUrlFailWithoutInstaller() throws Exception {
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        // The digest of one zero byte cannot match the APK, so the page gets a 'hash:' failure.
        bridge.install(url("/a.apk"), sha(new byte[1]), APK.length);
        awaitJs("__updStage('fail','hash:");
        endDownload();
        // A size one byte too large fails under the same 'hash:' prefix.
        bridge.install(url("/a.apk"), sha(APK), APK.length + 1);
        awaitJs("__updStage('fail','hash:");
        // No URL fails at the download stage.
        bridge.install(null, null, 0);
        awaitJs("__updStage('fail','download:");
        assertNull(started());
    }

    @Test
    public void installUpdateTakesShaAndSizeFromTheSidecar() throws Exception {
        if (System.getProperty("att.https") == null) {   // the fixed https addresses go to this server
            System.setProperty("att.https", "local");
            // A stream handler factory can be set only once per JVM, hence the property guard;
            // getFile() keeps path and query, and att.port is read per connection so later tests'
            // servers are reached.
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http://127.0.0.1:" + System.getProperty("att.port") + u.getFile()).openConnection();
                }
            });
        }
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        meta = "{\"sha256\":\"" + sha(APK) + "\", \"size\":" + APK.length + ", \"url\":\"x\"}";
        bridge.installUpdate();
        assertInstallerOnApk(awaitStarted());
        endDownload();
        // A wrong sha256 in the sidecar fails the hash check and starts no installer.
        meta = "{\"sha256\":\"" + sha(new byte[1]) + "\",\"size\":" + APK.length + "}";
        bridge.installUpdate();
        awaitJs("__updStage('fail','hash:");
        assertNull(started());
    }

    @Test
    public void resumeOpensTheInstallerOnceInstallsAreAllowed() throws Exception {
        // Install requests are refused by default, so the bridge first opens the unknown-sources
        // toggle and reports the 'permission' stage.
        bridge.install(url("/a.apk"), sha(APK), APK.length);
        Intent settings = awaitStarted();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        awaitJs("__updStage('permission'");
        // Resuming while still refused reports a 'permission:' failure and starts nothing.
        controller.pause().resume();
        awaitJs("__updStage('fail','permission:");
        assertNull(started());
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        // Once allowed, the next resume opens the installer on the APK.
        controller.pause().resume();
        assertInstallerOnApk(awaitStarted());
    }

    @Test
    public void tapsDuringADownloadAreRefusedUntilItEnds() throws Exception {
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        // The first install holds the download while /slow waits, so each of the next two taps
        // fails with 'download:' and exactly 2 such scripts are counted after one runUi.
        bridge.install(url("/slow.apk"), sha(APK), APK.length);
        bridge.install(url("/a.apk"), sha(APK), APK.length);
        bridge.install(url("/a.apk"), sha(APK), APK.length);
        runUi();
        assertEquals(pageJs.toString(), 2, pageJs.stream().filter(js -> js.contains("'fail','download:")).count());
        release.countDown();
        assertInstallerOnApk(awaitStarted());
        endDownload();
        // After endDownload a new install goes through again.
        bridge.install(url("/a.apk"), sha(APK), APK.length);
        assertInstallerOnApk(awaitStarted());
    }
}
