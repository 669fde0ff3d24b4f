/*
 * Drives one MainActivity per instance: the constructor ends the page load and takes the bridge
 * secret, then exec, back and waitFor all end in pump, which idles the main looper and drains new
 * scripts and queued results until a round brings nothing, at most 100 rounds.
 */
package com.gardevo.hunterbtt.host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.gardevo.hunterbtt.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.cordova.ExposedJsApi;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/**
 * Stand-in for Android's launcher and the page's cordova.js: starts MainActivity as Android
 * would, then calls plugins through Cordova's own JS bridge (the exposed _cordovaNative API with
 * its bridge secret) and reports every plugin result and every injected script, in order.
 * Needs Robolectric, with RecordingWebView as WebView's shadow.
 */
public class AppHost {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private final ShadowWebView webView;
    private final ExposedJsApi bridge;
    private final int secret;
    private final Map<String, String> calls = new HashMap<>();
    private final Consumer<String> out;
    private int nextCallbackId = 1;
    private int scriptsSeen;

    /**
     * @param out receives a line a result ("Service.action STATUS payload") and a line a script
     *            ("inject script")
     */
    public AppHost(Consumer<String> out) {
        this.out = out;
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        WebView view = findWebView(activity.getWindow().getDecorView());
        webView = shadowOf(view);
        // The page loads as a real WebView reports it; this also ends Cordova's load timeout.
        webView.getWebViewClient().onPageStarted(view, webView.getLastLoadedUrl(), null);
        webView.getWebViewClient().onPageFinished(view, webView.getLastLoadedUrl());
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult res) {
                answer[0] = ((JsPromptResult) res).getStringResult();
            }
        });
        // gap_init:0 is what cordova.js sends: the bridge secret, with polling as the way back.
        webView.getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:0", result);
        secret = Integer.parseInt(answer[0]);
        bridge = (ExposedJsApi) webView.getJavascriptInterface("_cordovaNative");
    }

    private static WebView findWebView(View view) {
        if (view instanceof WebView) return (WebView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = findWebView(((ViewGroup) view).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A collecting host, for tests: every line lands in the list. */
    public AppHost(List<String> lines) {
        this(lines::add);
    }

    /** Calls a plugin as cordova.exec does, then reports what is ready. */
    public void exec(String service, String action, String argsJson) throws Exception {
        String callbackId = service + nextCallbackId++;
        calls.put(callbackId, service + "." + action);
        String messages = bridge.exec(secret, service, action, callbackId, argsJson == null ? "[]" : argsJson);
        report(messages);
        pump();
    }

    /** Presses and releases the back key. */
    public void back() {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        pump();
    }

    /** Runs the main thread's queue for about this long, reporting as things come. */
    public void waitFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            pump();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
        pump();
    }

    /** Runs what the main thread has queued and reports new results and scripts. */
    public void pump() {
        for (int round = 0; round < 100; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean any = reportScripts();
            try {
                String messages = bridge.retrieveJsMessages(secret, false);
                any |= messages != null && !messages.isEmpty();
                report(messages);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            if (!any) return;
        }
    }

    private boolean reportScripts() {
        List<String> fresh;
        synchronized (RecordingWebView.SCRIPTS) {
            fresh = new ArrayList<>(RecordingWebView.SCRIPTS.subList(scriptsSeen, RecordingWebView.SCRIPTS.size()));
            scriptsSeen = RecordingWebView.SCRIPTS.size();
        }
        for (String script : fresh) out.accept("inject " + script);
        return !fresh.isEmpty();
    }

    /** Decodes NativeToJsMessageQueue's packed messages: "length message", repeated. */
    private void report(String packed) {
        reportScripts();
        if (packed == null) return;
        int at = 0;
        while (at < packed.length() && packed.charAt(at) != '*') {
            int space = packed.indexOf(' ', at);
            int length = Integer.parseInt(packed.substring(at, space));
            String message = packed.substring(space + 1, space + 1 + length);
            at = space + 1 + length;
            if (message.charAt(0) == 'J') {
                out.accept("inject " + message.substring(1));
                continue;
            }
            // (S|F)(keepCallback)(status) callbackId payload
            int first = message.indexOf(' ');
            int second = message.indexOf(' ', first + 1);
            // The status digits follow the S or F letter and the keepCallback flag, so they start
            // at index 2.
            int status = Integer.parseInt(message.substring(2, first));
            String callbackId = message.substring(first + 1, second);
            String payload = decode(message.substring(second + 1));
            String call = calls.containsKey(callbackId) ? calls.get(callbackId) : callbackId;
            out.accept(call + " " + PluginResult.Status.values()[status].name() + " " + payload);
        }
    }

    private static String decode(String payload) {
        if (payload.isEmpty()) return "";
        // Only these payload kinds are unwrapped; Cordova's binary and multipart encodings fall to
        // default and print with their type letter, where cordova.js would decode them.
        switch (payload.charAt(0)) {
            case 's':
                return JSONObject.quote(payload.substring(1));
            case 'n':
                return payload.substring(1);
            case 't':
                return "true";
            case 'f':
                return "false";
            case 'N':
                return "null";
            default:
                return payload;
        }
    }
}
