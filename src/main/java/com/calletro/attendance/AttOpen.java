package com.calletro.attendance;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Opens a file saved by AttNative.saveFile() in a viewer; runs on the main Looper.
 * A content:// URI goes out as it is; an absolute path (before Android 10) goes
 * out through the app's own file provider, as file:// URIs can't leave the app.
 */
class AttOpen implements Runnable {

    private final Context ctx;
    private final String uriOrPath;
    private final String mimeType;

    AttOpen(Context c, String uriOrPath, String mimeType) {
        ctx = c;
        this.uriOrPath = uriOrPath;
        this.mimeType = mimeType;
    }

    public void run() {
        if (TextUtils.isEmpty(uriOrPath)) { return; }
        try {
            Uri uri = uriOrPath.startsWith("/")
                ? Uri.parse("content://com.calletro.attendance.palmcity.files/" + Uri.encode(new File(uriOrPath).getName()))
                : Uri.parse(uriOrPath);
            Intent vi = new Intent(Intent.ACTION_VIEW);
            vi.setDataAndType(uri, mimeType);
            vi.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            ctx.startActivity(vi);
        } catch (Exception e) {
        }
    }
}
