/*
 * Each script is recorded before the ShadowWebView handling runs, so SCRIPTS holds it though
 * nothing executes it.
 */
package com.gardevo.hunterbtt.host;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for the page's side of the WebView: Robolectric's WebView runs no JavaScript, so this
 * shadow records every script the app hands to it, in order.
 */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    /** The scripts given to loadUrl("javascript:...") and evaluateJavascript, in order. */
    public static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        if (url != null && url.startsWith("javascript:")) {
            synchronized (SCRIPTS) {
                SCRIPTS.add(url.substring("javascript:".length()));
            }
        }
        super.loadUrl(url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
