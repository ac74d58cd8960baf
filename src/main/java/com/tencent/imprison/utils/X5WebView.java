/*
 * Subclasses the SDK's WebView and turns JavaScript on in the constructor, so every instance runs
 * page scripts from creation.
 */
package com.tencent.imprison.utils;

import android.content.Context;
import android.util.AttributeSet;

import com.tencent.smtt.sdk.WebView;

//游戏页面所用的X5 WebView，开启JavaScript以便页面调用桥接接口
public class X5WebView extends WebView {

    public X5WebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
    }
}
