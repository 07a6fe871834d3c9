package com.zallezo.cloudcast.acts.billing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The verified purchases and the product details found by an inventory query, both keyed by sku.
 * Adding a second entry for the same sku replaces the first.
 */
public class Inventory {

    private Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    private Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    /**
     * Returns null when the sku is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * The skus of the purchases of the given item type, such as "inapp".
     */
    public List<String> getAllOwnedSkus(String itemType) {
        List<String> result = new ArrayList<String>();

        for (Purchase purchase : purchases.values()) {
            if (purchase.getItemType() != null && purchase.getItemType().equals(itemType)) {
                result.add(purchase.getSku());
            }
        }

        return result;
    }

    public void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }
}
