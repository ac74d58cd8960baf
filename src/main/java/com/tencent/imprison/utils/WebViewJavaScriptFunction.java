package com.tencent.imprison.utils;

//web调用apkmethond的接口作为中间桥梁
public interface WebViewJavaScriptFunction {

        /**
         * @param tag
         * js 调用此方法
         */
        void onJsFunctionCalled(String tag);
}
