package com.tencent.smtt.sdk;

import android.os.Bundle;

/** Stand-in for the X5 core's web view extension type. */
public interface IX5WebViewExtension {
    Object invokeMiscMethod(String method, Bundle data);
}
