/*
 * Parses the purchase JSON once in the constructor and keeps the SKU, the token and the raw JSON
 * for toString; the item type comes from the caller and not from the JSON.
 */
package com.dorrelio.mahjong.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase whose signature IabHelper has verified: the service's purchase data, in JSON.
 */
public class Purchase {
    private final String m_itemType;
    private final String m_sku;
    private final String m_token;
    private final String m_json;

    public Purchase(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        m_itemType = itemType;
        m_sku = o.getString("productId");
        // optString gives an empty string when purchaseToken is missing, while getString above
        // throws JSONException when productId is missing.
        m_token = o.optString("purchaseToken");
        m_json = json;
    }

    public String getItemType() {
        return m_itemType;
    }

    public String getSku() {
        return m_sku;
    }

    public String getToken() {
        return m_token;
    }

    @Override
    public String toString() {
        return "Purchase(type " + m_itemType + "): " + m_json;
    }
}
