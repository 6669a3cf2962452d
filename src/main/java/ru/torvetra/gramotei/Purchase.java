/*
 * Parses the purchase JSON once in the constructor and keeps the raw string and its signature for
 * later checks. A string that is not valid JSON makes the constructor throw JSONException.
 */
package ru.torvetra.gramotei;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Покупка, как её описывает JSON из биллинга, вместе с подписью этого JSON.
 */
public class Purchase {
    String mSku;
    String mToken;
    String mOriginalJson;
    String mSignature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(mOriginalJson);
        // A missing productId leaves the SKU as an empty string, since optString falls back to "".
        mSku = o.optString("productId");
        // The token comes from "token" when present, otherwise from "purchaseToken"; with neither
        // it is an empty string.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mSignature = signature;
    }

    public String getSku() { return mSku; }
    public String getToken() { return mToken; }
    public String getOriginalJson() { return mOriginalJson; }
    public String getSignature() { return mSignature; }
}
