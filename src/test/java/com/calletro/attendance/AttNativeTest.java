/*
 * Checks the AttNative bridge that the launcher hands the page, one behaviour per test, by calling
 * its methods directly and reading what Robolectric recorded. Each test starts from the activity
 * LaunchedApp launches, so act, web and bridge are the real launcher's. started() drains the main
 * Looper before taking the next started activity, so intents posted from UI tasks are seen.
 * Expected values are built from the same inputs the bridge gets, such as SHA-256 hex from sha().
 */
package com.calletro.attendance;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class AttNativeTest extends LaunchedApp {

    @Test
    public void launcherShowsThePageWithTheBridge() {
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertEquals(act.getString(R.string.page_url), shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getJavascriptInterface("AttNative") instanceof AttNative);
        // AttNative.web is static, so it holds whichever launch ran last; here that is this test's
        // WebView.
        assertSame(web, AttNative.web);
    }

    @Test
    public void versionIsTheManifests() {
        // Both version getters are expected to report the same code, 1.
        assertEquals(1, bridge.vc());
        assertEquals(1, bridge.appVc());
    }

    @Test
    public void devCodeHashesAndroidIdWithSecretForThePage() throws Exception {
        // The page can only call methods that carry @JavascriptInterface, so the annotation is
        // checked by reflection as well as the result.
        assertTrue(AttNative.class.getMethod("devCode", String.class).isAnnotationPresent(JavascriptInterface.class));
        Settings.Secure.putString(act.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4");
        // Expected value: the first 8 hex digits of SHA-256 over ANDROID_ID, a bar and the secret,
        // upper-cased; here the hashed text is "a1b2c3d4|k9".
        assertEquals(sha("a1b2c3d4|k9".getBytes(UTF_8)).substring(0, 8).toUpperCase(), bridge.devCode("k9"));
        // A null secret is hashed as empty, keeping the trailing bar: "a1b2c3d4|".
        assertEquals(sha("a1b2c3d4|".getBytes(UTF_8)).substring(0, 8).toUpperCase(), bridge.devCode(null));
    }

    @Test
    public void devNameJoinsMakeAndModelOnceWithin60Chars() {
        // The maker is capitalised and put before the model, so "samsung" and "SM-A515F" give
        // "Samsung SM-A515F".
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-A515F");
        assertEquals("Samsung SM-A515F", bridge.devName());
        // A model that already starts with the maker's name does not get it twice.
        ShadowBuild.setModel("Samsung Galaxy A51");
        assertEquals("Samsung Galaxy A51", bridge.devName());
        // "Samsung " plus 70 characters is 78, which must be cut to 60 in all.
        ShadowBuild.setModel("Samsung " + "x".repeat(70));
        assertEquals(60, bridge.devName().length());
    }

    @Test
    public void shareOpensTheShareSheet() {
        // Arabic text checks that non-ASCII text reaches the send intent unchanged.
        bridge.share("الحضور 8:00");
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real send intent in EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("الحضور 8:00", send.getStringExtra(Intent.EXTRA_TEXT));
        // null text must still give an empty-string extra.
        bridge.share(null);
        assertEquals("", ((Intent) started().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void saveFileWritesToDownloadsAndRefusesEmptyInput() throws Exception {
        // Content goes in as Base64, as the page sends it; the returned URI is read back through
        // the content resolver and decoded as UTF-8.
        String uri = bridge.saveFile("r.txt", "text/plain", Base64.encodeToString("حضور".getBytes(UTF_8), Base64.DEFAULT));
        assertTrue(uri, uri.startsWith("content://"));
        assertEquals("حضور", new String(read(Uri.parse(uri)), UTF_8));
        // An empty name or empty data gives "" instead of a URI.
        assertEquals("", bridge.saveFile("", "text/plain", "YQ=="));
        assertEquals("", bridge.saveFile("r.txt", "text/plain", ""));
    }

    @Test
    public void openFileStartsAViewerOnTheUriOrThePath() throws Exception {
        String uri = bridge.saveFile("r.txt", "text/plain", "YQ==");
        bridge.openFile(uri, "text/plain");
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getDataString());
        assertEquals("text/plain", view.getType());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION;
        // Masking with both flags checks that each is set while allowing other flags.
        assertEquals(flags, view.getFlags() & flags);

        // A file in the external files dir, with a space in its name, passed as an absolute path,
        // makes AttOpen build a URI on the app's own provider; reading that URI must give back the
        // same bytes.
        File old = new File(act.getExternalFilesDir(null), "report 1.pdf");
        Files.write(old.toPath(), new byte[] {1, 2, 3});
        bridge.openFile(old.getAbsolutePath(), "application/pdf");
        assertArrayEquals(new byte[] {1, 2, 3}, read(started().getData()));

        bridge.openFile("", "text/plain");
        // An empty string starts nothing, so started() returns null.
        assertNull(started());
    }

    @Test
    public void openSettingsPicksTheInstallToggleOrNotifications() {
        bridge.openSettings("install");
        Intent i = started();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, i.getAction());
        assertEquals("package:com.calletro.attendance.palmcity", i.getDataString());
        // Any value other than "install" falls back to the app's notification settings.
        bridge.openSettings("whatever");
        i = started();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, i.getAction());
        assertEquals("com.calletro.attendance.palmcity", i.getStringExtra(Settings.EXTRA_APP_PACKAGE));
    }

    @Test
    public void permStateReportsBothPermissions() {
        // Robolectric starts with notifications on and install requests refused, giving 1 and 0;
        // flipping both shadows swaps them.
        assertEquals("{\"notif\":1,\"install\":0}", bridge.permState());
        shadowOf(act.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("{\"notif\":0,\"install\":1}", bridge.permState());
    }
}
