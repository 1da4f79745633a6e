package com.cyvivel.pos;

import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every script that the app runs in the page: the answers to the page's calls, one a script. */
@Implements(WebView.class)
public class AnswerRecorder extends ShadowWebView {

    static final List<String> SCRIPTS = new ArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        synchronized (SCRIPTS) {
            // Cordova may send several answers in one script: try{first}finally{rest}
            String rest = script;
            while (rest.startsWith("try{") && rest.endsWith("}") && rest.contains("}finally{")) {
                int split = rest.indexOf("}finally{");
                SCRIPTS.add(rest.substring(4, split));
                rest = rest.substring(split + 9, rest.length() - 1);
            }
            SCRIPTS.add(rest);
        }
        super.evaluateJavascript(script, callback);
    }
}
