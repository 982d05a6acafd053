package com.belmevex.android.windfree;

import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Keeps every URL the WebView loads, where Robolectric's shadow keeps only the last. */
@Implements(WebView.class)
public class RecordingWebView extends ShadowWebView {
    final List<String> urls = new ArrayList<>();

    @Implementation
    @Override
    protected void loadUrl(String url) {
        super.loadUrl(url);
        urls.add(url);
    }
}
