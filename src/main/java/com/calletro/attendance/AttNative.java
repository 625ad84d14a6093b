package com.calletro.attendance;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * JavascriptInterface bridge for the WebView page: native app update
 * (background download, SHA-256 and size check, installer hand-off),
 * device info, and share/save/open/settings helpers.
 *
 *   vc()                      int   installed app versionCode
 *   install(url, sha, size)   void  download + verify SHA-256 + open installer,
 *                                   all in the background, posting progress to
 *                                   the page via window.__updProgress(pct)
 *
 * Page callback: window.__updStage(stageId, msg) reports a step to the page.
 * Stages: permission, install, notify, fail. Messages are Arabic and name the
 * step that broke; some failures are also logged under tag "MRUPD".
 *
 * Download + SHA run on a background thread; page callbacks are posted to the
 * main Looper so evaluateJavascript always runs on the UI thread.
 */
public class AttNative {

    private static final String APK_URL =
        "https://app-dist.example/storage/v1/object/public/app-dist/attendance.apk";
    // Meta sidecar: {"sha256","size","url"} of the APK.
    private static final String META_URL =
        "https://app-dist.example/storage/v1/object/public/app-dist/attendance.json";

    private static final String CH = "att_update";
    private static final int NID = 1001;   // one update notification at a time

    // Target WebView for page callbacks; set from outside.
    public static volatile WebView web = null;

    private final Context ctx;
    private volatile boolean busy = false;
    private volatile boolean awaitingPerm = false;

    public AttNative(Context c) { ctx = c; }

    @JavascriptInterface
    public int vc() {
        try { return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode; }
        catch (Exception e) { return 0; }
    }

    // Same value as vc(), exposed under a second name for the page.
    @JavascriptInterface
    public int appVc() { return vc(); }

    // Run a JS snippet on the page from the main thread; skipped when no WebView is set.
    private void js(final String code) {
        final WebView w = web;
        if (w == null) { return; }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try { w.evaluateJavascript(code, null); }
                catch (Exception e) { Log.w("MRUPD", "page callback failed: " + code, e); }
            }
        });
    }

    // Make free text safe inside a single-quoted JS string literal.
    private static String jesc(String s) {
        if (s == null) { return ""; }
        return s.replace("\\", "/").replace("'", " ").replace("\n", " ").replace("\r", " ");
    }

    // Progress -> page bar, clamped to 0..100.
    private void jsProgress(int pct) {
        if (pct < 0) { pct = 0; }
        if (pct > 100) { pct = 100; }
        js("window.__updProgress&&window.__updProgress(" + pct + ")");
    }

    // Step report into the page: stage id + optional Arabic message.
    private void jsStage(String stage, String msg) {
        if (msg == null) { js("window.__updStage&&window.__updStage('" + stage + "')"); return; }
        js("window.__updStage&&window.__updStage('" + stage + "','" + jesc(msg) + "')");
    }

    @JavascriptInterface
    public String devCode(String secret) {
        // Device code: first 4 bytes of SHA-256(androidId|secret), upper-case hex.
        try {
            String aid = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (aid == null) aid = "";
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((aid + "|" + (secret == null ? "" : secret)).getBytes("UTF-8"));
            StringBuilder hex = new StringBuilder();
            for (int i = 0; i < 4; i++) hex.append(String.format("%02X", hash[i]));
            return hex.toString();
        } catch (Exception e) { return ""; }
    }

    // Readable device name (manufacturer + model), at most 60 chars.
    @JavascriptInterface
    public String devName() {
        try {
            String make = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
            String model = Build.MODEL == null ? "" : Build.MODEL.trim();
            if (make.length() > 0) make = Character.toUpperCase(make.charAt(0)) + make.substring(1);
            // Model already starts with the manufacturer — don't double it up.
            boolean doubled = model.length() > 0 && make.length() > 0 && model.toLowerCase().startsWith(make.toLowerCase());
            String name = doubled ? model : (make + " " + model).trim();
            return name.length() == 0 ? "" : (name.length() > 60 ? name.substring(0, 60) : name);
        } catch (Exception e) { return ""; }
    }

    // Opens the system share-sheet with `text` attached.
    @JavascriptInterface
    public void share(final String text) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("text/plain");
                    send.putExtra(Intent.EXTRA_TEXT, text == null ? "" : text);
                    Intent chooser = Intent.createChooser(send, null);
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(chooser);
                } catch (Exception e) {
                }
            }
        });
    }

    // Saves `data` (base64-encoded) under `filename`. Android 10+ writes to the
    // public Downloads folder via MediaStore and returns the content:// URI;
    // older versions write to the app's external files dir and return the
    // absolute path. Returns an empty string on any failure.
    @JavascriptInterface
    public String saveFile(String filename, String mimeType, String data) {
        if (TextUtils.isEmpty(filename)) { return ""; }
        if (TextUtils.isEmpty(data)) { return ""; }
        try {
            byte[] bytes = Base64.decode(data, Base64.DEFAULT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Downloads.DISPLAY_NAME, filename);
                values.put(MediaStore.Downloads.MIME_TYPE, mimeType);
                values.put(MediaStore.Downloads.RELATIVE_PATH, "Download");
                values.put(MediaStore.Downloads.IS_PENDING, 1);
                ContentResolver resolver = ctx.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
                if (uri == null) { return ""; }
                OutputStream os = resolver.openOutputStream(uri);
                if (os == null) { return ""; }
                try {
                    os.write(bytes);
                    os.flush();
                } catch (Exception e) {
                    resolver.delete(uri, null, null);
                    return "";
                } finally {
                    os.close();
                }
                ContentValues done = new ContentValues();
                done.put(MediaStore.Downloads.IS_PENDING, 0);
                resolver.update(uri, done, null, null);
                return uri.toString();
            }
            // Before Android 10: app-scoped external files dir.
            File dir = ctx.getExternalFilesDir(null);
            if (dir == null) { return ""; }
            File file = new File(dir, filename);
            if (!isInside(dir, file)) { return ""; }
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(bytes);
                fos.flush();
            } finally {
                fos.close();
            }
            return file.getAbsolutePath();
        } catch (Exception e) {
            return "";
        }
    }

    // True when `file` resolves to a location below `dir`.
    private static boolean isInside(File dir, File file) throws java.io.IOException {
        String base = dir.getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }

    // Opens a file saved by saveFile(); `uriOrPath` is what saveFile() returned.
    @JavascriptInterface
    public void openFile(String uriOrPath, String mimeType) {
        new Handler(Looper.getMainLooper()).post(new AttOpen(ctx, uriOrPath, mimeType));
    }

    // Deep-link into system Settings. `which` is "install" (unknown-sources
    // toggle) or anything else for this app's notification settings.
    @JavascriptInterface
    public void openSettings(String which) {
        try {
            Intent i = new Intent();
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if ("install".equals(which)) {
                // Per-app "Install unknown apps" toggle.
                i.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                i.setData(Uri.parse("package:" + ctx.getPackageName()));
            } else {
                // This app's own notification settings.
                i.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                i.putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
            }
            ctx.startActivity(i);
        } catch (Exception e) {
        }
    }

    // Notification and install-unknown-apps permission state as JSON, 1/0 each.
    @JavascriptInterface
    public String permState() {
        boolean n = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) { n = nm.areNotificationsEnabled(); }
        }
        boolean i = true;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                i = ctx.getPackageManager().canRequestPackageInstalls();
            }
        } catch (Exception e) {
        }
        return "{\"notif\":" + (n ? 1 : 0) + ",\"install\":" + (i ? 1 : 0) + "}";
    }

    @JavascriptInterface
    public void installUpdate() {
        // The meta sidecar supplies sha + size for the fixed APK URL.
        install(APK_URL, null, 0, META_URL);
    }

    @JavascriptInterface
    public void install(String url, String sha256, int size) {
        install(url, sha256, size, null);
    }

    // Long toast posted to the main thread; a failure is only logged.
    private void toastUi(final String msg) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show();
                    } catch (Exception e) {
                        Log.w("MRUPD", "toast failed", e);
                    }
                }
            });
        } catch (Exception e) {
            Log.w("MRUPD", "toast post failed", e);
        }
    }

    private void install(final String url, final String sha256, final int size, final String metaUrl) {
        toastUi("تحديث: وصل الأمر للبرنامج — بدأ التنزيل");
        if (url == null) { toastUi("تحديث: مفيش لينك للتنزيل"); jsStage("fail", "download: مفيش لينك للتنزيل"); return; }
        // A tap while a download is running is refused; the lock stays until
        // finishLater() releases it.
        if (busy) {
            jsStage("fail", "download: التنزيل السابق لسه شغال — استنى شوية ودوس تحديث تاني");
            return;
        }
        busy = true;
        new Thread(new Runnable() { public void run() {
            File tmp = new File(ctx.getCacheDir(), "update.apk");
            if (tmp.exists() && !tmp.delete()) {
                jsStage("fail", "download: تعذّر مسح ملف التحديث القديم — اقفل البرنامج وافتحه وجرّب تاني");
                finishLater();
                return;
            }
            HttpURLConnection hc = null;
            OutputStream os = null;
            try {
                String sha = sha256;
                int sz = size;
                // Meta sidecar supplies sha + size when the caller didn't.
                if (metaUrl != null && (sha == null || sha.length() == 0 || sz <= 0)) {
                    String m = get(metaUrl, 15000);
                    if (m != null) {
                        Matcher mh = Pattern.compile("\"sha256\"\\s*:\\s*\"([0-9a-fA-F]{64})\"").matcher(m);
                        if (mh.find()) sha = mh.group(1);
                        Matcher ms = Pattern.compile("\"size\"\\s*:\\s*(\\d+)").matcher(m);
                        if (ms.find()) sz = Integer.parseInt(ms.group(1));
                    }
                }
                notif("تحديث البصمة والحضور", "جاري تنزيل النسخة الجديدة", 0);
                hc = (HttpURLConnection) new URL(url).openConnection();
                hc.setConnectTimeout(20000);
                hc.setReadTimeout(180000);   // long read timeout for a large APK on a slow line
                hc.setInstanceFollowRedirects(true);
                hc.connect();
                int cl = hc.getContentLength();
                InputStream is = hc.getInputStream();
                os = new FileOutputStream(tmp);
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[65536];
                int p = -1;
                long done = 0;
                int lastBucket = -1;
                int n;
                while ((n = is.read(buf)) > 0) {
                    md.update(buf, 0, n);
                    os.write(buf, 0, n);
                    done += n;
                    // Total from Content-Length, else the expected size.
                    long total = cl > 0 ? cl : (sz > 0 ? sz : 0);
                    if (total > 0) {
                        int px = (int) (done * 100 / total);
                        if (px > 100) px = 100;
                        if (px != p) {   // only push an update when the % actually ticked
                            p = px;
                            jsProgress(p);
                            // Notification is refreshed once per 5% step.
                            if (p / 5 != lastBucket / 5) {
                                lastBucket = p;
                                notif("تحديث البصمة والحضور", "جاري تنزيل النسخة الجديدة " + p + "%", p);
                            }
                        }
                    }
                }
                os.close(); is.close();

                byte[] dg = md.digest();
                StringBuilder hx = new StringBuilder();
                for (byte b : dg) hx.append(String.format("%02x", b));
                String got = hx.toString();
                if (sha != null && sha.length() > 0 && !got.equalsIgnoreCase(sha)) {
                    tmp.delete();
                    jsStage("fail", "hash: الملف نزل ناقص أو اتغيّر، جرّب تاني");
                    notif("تحديث البصمة والحضور", "الملف نزل ناقص أو اتغيّر، جرّب تاني", -1);
                    finishLater();
                    return;
                }
                if (sz > 0 && done != sz) {
                    tmp.delete();
                    jsStage("fail", "hash: الملف نزل ناقص، جرّب تاني");
                    notif("تحديث البصمة والحضور", "الملف نزل ناقص، جرّب تاني", -1);
                    finishLater();
                    return;
                }
                jsProgress(100);
                jsStage("install", null);
                notif("تحديث البصمة والحضور", "نزل خلاص — افتح المثبّت", 100);
                openInstaller();
                finishLater();
            } catch (Exception e) {
                try { if (hc != null) hc.disconnect(); if (os != null) os.close(); } catch (Exception ce) { Log.w("MRUPD", "close download failed", ce); }
                try { tmp.delete(); } catch (Exception de) { Log.w("MRUPD", "delete partial apk failed", de); }
                String cls = e.getClass().getSimpleName();
                toastUi("تحديث: فشل التنزيل (" + cls + ")");
                jsStage("fail", "download: تعذّر التنزيل (" + cls + ") — اتأكد من النت وجرّب تاني");
                notif("تحديث البصمة والحضور", "تعذّر التنزيل، جرّب تاني", -1);
                finishLater();
            }
        } }).start();
    }

    // Releases the download lock after a short delay and clears the update
    // notification, unless the flow is waiting on the install permission.
    private void finishLater() {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public void run() {
                busy = false;
                if (awaitingPerm) {
                    // resume() takes over once the user returns from Settings.
                    return;
                }
                try {
                    ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NID);
                } catch (Exception ignore) { }
            }
        }, 4000);
    }

    // Opens the system installer for the downloaded APK via its content:// URI,
    // or first sends the user to the unknown-sources setting if not yet allowed.
    private void openInstaller() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && !ctx.getPackageManager().canRequestPackageInstalls()) {
                        awaitingPerm = true;   // resume() re-checks after the user flips the switch
                        toastUi("تحديث: الصلاحية مقفولة — فتحت الإعدادات");
                        jsStage("permission", "فعّل «تثبيت تطبيقات غير معروفة» للبرنامج وارجع — هنكمّل لوحدنا");
                        Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + ctx.getPackageName()));
                        s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        ctx.startActivity(s);
                        return;
                    }
                    toastUi("تحديث: بفتح المثبّت");
                    Uri apk = Uri.parse("content://com.calletro.attendance.palmcity.files/update.apk");
                    Intent vi = new Intent(Intent.ACTION_VIEW);
                    vi.setDataAndType(apk, "application/vnd.android.package-archive");
                    vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    ctx.startActivity(vi);
                } catch (Exception e) {
                    jsStage("fail", "installer: مش قادر أفتح المثبّت (" + e.getClass().getSimpleName() + ") — نزّل من لينك التنزيل");
                }
            }
        });
    }

    // Meant to be called when the host activity resumes: after the user visited
    // Settings, re-checks canRequestPackageInstalls and, if granted and the APK
    // is still there, opens the installer.
    public void resume() {
        if (!awaitingPerm) { return; }
        boolean can;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                can = ctx.getPackageManager().canRequestPackageInstalls();
            } else {
                can = true;
            }
        } catch (Exception e) {
            awaitingPerm = false;
            jsStage("fail", "permission: مش قادر أقرا حالة الصلاحية (" + e.getClass().getSimpleName() + ") — افتح إعدادات التطبيق وفعّلها يدوي");
            return;
        }
        // Not granted yet: awaitingPerm stays set so the next resume checks again.
        if (!can) {
            jsStage("fail", "permission: الصلاحية لسه مقفولة — فعّل «تثبيت تطبيقات غير معروفة» للبرنامج وارجع، هنكمّل لوحدنا");
            return;
        }
        awaitingPerm = false;
        File f = new File(ctx.getCacheDir(), "update.apk");
        if (f.exists() && f.length() > 0) {
            jsStage("permission", "الصلاحية اتفتحت — بفتح المثبّت");
            openInstaller();
        } else {
            jsStage("fail", "download: ملف التحديث مش موجود — دوس «تحديث» تاني");
        }
    }

    // Posts or updates the single update notification. pct >= 0 shows a progress
    // bar (ongoing below 100); pct < 0 is a dismissable final message. Tapping it
    // opens the installer for the downloaded APK.
    private void notif(String title, String text, int pct) {
        try {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(CH, "تحديث البرنامج", NotificationManager.IMPORTANCE_LOW);
                ch.setShowBadge(false); nm.createNotificationChannel(ch);
            }
            Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, CH) : new Notification.Builder(ctx);
            b.setContentTitle(title).setContentText(text).setSmallIcon(android.R.drawable.stat_sys_download);
            if (pct >= 0) { b.setProgress(100, pct, false); b.setOngoing(pct < 100); }
            else { b.setAutoCancel(true); }
            try {
                Intent vi = new Intent(Intent.ACTION_VIEW);
                vi.setDataAndType(Uri.parse("content://com.calletro.attendance.palmcity.files/update.apk"),
                    "application/vnd.android.package-archive");
                vi.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                int piFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) piFlags |= PendingIntent.FLAG_IMMUTABLE;
                b.setContentIntent(PendingIntent.getActivity(ctx, NID, vi, piFlags));
            } catch (Exception ne) {
                jsStage("notify", "notify: تعذّر تجهيز زرار فتح المثبّت في الإشعار (" + ne.getClass().getSimpleName() + ")");
            }
            nm.notify(NID, b.build());
        } catch (Exception e) {
            jsStage("notify", "notify: تعذّر عرض إشعار التنزيل (" + e.getClass().getSimpleName() + ")");
        }
    }

    private String get(String url, int timeoutMs) {
        HttpURLConnection hc = null;
        try {
            hc = (HttpURLConnection) new URL(url).openConnection();
            hc.setConnectTimeout(timeoutMs); hc.setReadTimeout(timeoutMs); hc.connect();
            BufferedReader br = new BufferedReader(new InputStreamReader(hc.getInputStream(), "UTF-8"));
            StringBuilder sb = new StringBuilder(); String l; while ((l = br.readLine()) != null) sb.append(l); br.close();
            return sb.toString();
        } catch (Exception e) { return null; } finally { if (hc != null) hc.disconnect(); }
    }
}
