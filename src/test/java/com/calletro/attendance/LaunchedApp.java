package com.calletro.attendance;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

// Starts the app as Android starts it and hands the tests what the page sees.
public abstract class LaunchedApp {

    ActivityController<? extends Activity> controller;
    Activity act;
    WebView web;
    AttNative bridge;
    final List<String> pageJs = new ArrayList<>();   // every script run on the page

    @Before
    public void launch() throws Exception {
        Intent start = RuntimeEnvironment.getApplication().getPackageManager()
            .getLaunchIntentForPackage("com.calletro.attendance.palmcity");
        controller = Robolectric.buildActivity(
            Class.forName(start.getComponent().getClassName()).asSubclass(Activity.class), start).setup();
        act = controller.get();
        web = (WebView) ((ViewGroup) act.findViewById(android.R.id.content)).getChildAt(0);
        bridge = (AttNative) shadowOf(web).getJavascriptInterface("AttNative");
    }

    @After
    public void resetInstallPermission() {
        shadowOf(act.getPackageManager()).setCanRequestPackageInstalls(false);
    }

    // Runs the main Looper's due tasks one at a time, keeping each new script the page got.
    void runUi() {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        while (!main.isIdle()) {
            main.runOneTask();
            String js = shadowOf(web).getLastEvaluatedJavascript();
            // each script is a new String, so a repeat of the same text still counts
            if (js != null && (pageJs.isEmpty() || js != pageJs.get(pageJs.size() - 1))) { pageJs.add(js); }
        }
    }

    Intent started() {
        runUi();
        return shadowOf(act.getApplication()).getNextStartedActivity();
    }

    // Waits up to 10 s, running the UI tasks, for what a background job brings about.
    <T> T await(String what, Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            runUi();
            T got = found.get();
            if (got != null) { return got; }
            Thread.sleep(20);
        }
        throw new AssertionError("never " + what + "; page got " + pageJs);
    }

    Intent awaitStarted() throws InterruptedException {
        return await("started", () -> shadowOf(act.getApplication()).getNextStartedActivity());
    }

    byte[] read(Uri uri) throws Exception {
        try (InputStream in = act.getContentResolver().openInputStream(uri)) { return in.readAllBytes(); }
    }

    static String sha(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) { hex.append(String.format("%02x", b)); }
        return hex.toString();
    }
}
