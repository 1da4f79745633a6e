package com.cyvivel.pos;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script that the app runs in the page: the answers to the page's calls. */
@Implements(WebView.class)
public class AnswerRecorder extends ShadowWebView {

    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) {
            SCRIPTS.add(script);
        }
        super.evaluateJavascript(script, callback);
    }
}
