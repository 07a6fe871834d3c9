package com.zallezo.cloudcast.acts.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as returned by the billing service in INAPP_PURCHASE_DATA. Only the fields the
 * activities check are kept. The signature is verified by the caller with Security before the
 * purchase is trusted.
 */
public class Purchase {

    private String itemType;
    private String sku;
    private String packageName;
    private int purchaseState;
    private String developerPayload;

    /**
     * Malformed JSON throws JSONException. Missing fields read as "" (or 0 for the state), so they
     * simply fail the caller's checks.
     */
    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;

        JSONObject json = new JSONObject(jsonPurchaseInfo);
        sku = json.optString("productId");
        packageName = json.optString("packageName");
        purchaseState = json.optInt("purchaseState");
        developerPayload = json.optString("developerPayload");
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public String getPackageName() {
        return packageName;
    }

    /**
     * 0 means purchased, 1 cancelled and 2 refunded.
     */
    public int getPurchaseState() {
        return purchaseState;
    }

    public String getDeveloperPayload() {
        return developerPayload;
    }
}
