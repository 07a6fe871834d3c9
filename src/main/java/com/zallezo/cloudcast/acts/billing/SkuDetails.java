package com.zallezo.cloudcast.acts.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The details of one product from the billing service's DETAILS_LIST. Only the product id is
 * kept.
 */
public class SkuDetails {

    private String sku;

    public SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        sku = json.optString("productId");
    }

    public String getSku() {
        return sku;
    }
}
