package com.tencent.smtt.sdk;

import android.content.Context;
import android.util.AttributeSet;

/** Stand-in for the X5 renderer's WebView: the platform WebView, with no X5 core behind it. */
public class WebView extends android.webkit.WebView {
    public WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The X5 core's extra calls; null, as no X5 core is loaded here. */
    public IX5WebViewExtension getX5WebViewExtension() {
        return null;
    }
}
