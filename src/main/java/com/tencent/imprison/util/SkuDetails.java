/*
 * Parses the store's JSON for one item; productId is required and throws JSONException when
 * absent, while a missing price reads as an empty string.
 */
package com.tencent.imprison.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An item as the store lists it. */
public class SkuDetails {
    private final String mSku;
    private final String mPrice;

    SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        mSku = o.getString("productId");
        mPrice = o.optString("price");
    }

    String getSku() {
        return mSku;
    }

    public String getPrice() {
        return mPrice;
    }
}
