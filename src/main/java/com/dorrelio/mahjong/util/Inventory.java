/*
 * Holds what IabHelper's query reads, in one map per kind keyed by SKU. The adders are
 * package-private, so only this package fills it, and a second entry for the same SKU replaces the
 * first.
 */
package com.dorrelio.mahjong.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Products and purchases, keyed by SKU, as one inventory query found them.
 */
public class Inventory {
    private final Map<String, SkuDetails> m_skuMap = new HashMap<String, SkuDetails>();
    private final Map<String, Purchase> m_purchaseMap = new HashMap<String, Purchase>();

    public Map<String, SkuDetails> getSkuMap() {
        return m_skuMap;
    }

    public boolean hasPurchase(String sku) {
        return m_purchaseMap.containsKey(sku);
    }

    public Purchase getPurchase(String sku) {
        return m_purchaseMap.get(sku);
    }

    void addSkuDetails(SkuDetails details) {
        m_skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        m_purchaseMap.put(purchase.getSku(), purchase);
    }
}
