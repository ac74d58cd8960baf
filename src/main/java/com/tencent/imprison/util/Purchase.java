/*
 * Parses one purchase's JSON: productId and purchaseToken must be present or the constructor
 * throws JSONException, while a missing developerPayload becomes an empty string. The token stays
 * package-private and feeds the helper's consume call.
 */
package com.tencent.imprison.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned item, from purchase data whose signature the helper has verified. */
public class Purchase {
    private final String mSku;
    private final String mDeveloperPayload;
    private final String mToken;

    Purchase(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mDeveloperPayload = o.optString("developerPayload");
        mToken = o.getString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    String getToken() {
        return mToken;
    }
}
