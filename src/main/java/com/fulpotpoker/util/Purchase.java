/*
 * Parses Play's purchase JSON into SKU and token while keeping the raw JSON and signature
 * unchanged, so they can be passed on as they came.
 */
package com.fulpotpoker.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An in-app purchase: the purchase data as Google Play sent it and its signature.
 */
public class Purchase {
    String mItemType;
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // Malformed JSON throws JSONException, which the helper reports as a parse failure.
        JSONObject o = new JSONObject(mOriginalJson);
        // optString gives "" when the field is missing.
        mSku = o.optString("productId");
        // Reads "token", falls back to "purchaseToken", and gives "" when neither is present.
        mToken = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return mSku;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
