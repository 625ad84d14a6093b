package com.calletro.attendance;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

// Launcher: shows the attendance page in a WebView with the AttNative bridge on it.
public class MainActivity extends Activity {

    private AttNative bridge;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        WebView w = new WebView(this);
        w.getSettings().setJavaScriptEnabled(true);
        w.setWebViewClient(new WebViewClient());   // keep the page's own links in the app
        bridge = new AttNative(this);
        w.addJavascriptInterface(bridge, "AttNative");
        AttNative.web = w;
        setContentView(w);
        w.loadUrl(getString(R.string.page_url));
    }

    @Override
    protected void onResume() {
        super.onResume();
        bridge.resume();   // finishes an update that waited on the install permission
    }
}
