package com.tencent.imprison;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.tencent.imprison.utils.WebViewJavaScriptFunction;
import com.tencent.imprison.utils.X5WebView;

/**
 * Shows the jiguang page from the local server. The page's WebViewJavaScriptFunction call closes
 * this screen, and FullscreenActivity.onResume then tells the game page.
 */
public class WebviewX5Activity extends Activity {
    public static final String JAVASCRIPT_INTERFACE_NAME = "Android";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        X5WebView webView = new X5WebView(this, null);
        setContentView(webView);
        webView.addJavascriptInterface(new WebViewJavaScriptFunction() {
            @JavascriptInterface
            @Override
            public void onJsFunctionCalled(String tag) {
                finish();
            }
        }, JAVASCRIPT_INTERFACE_NAME);
        webView.loadUrl("http://127.0.0.1:18080/jiguang.html");
    }
}
