/*
 * Parses one product's JSON in the constructor; only productId is required, since getString throws
 * JSONException without it, and a missing price or currency becomes an empty string.
 */
package com.dorrelio.mahjong.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product as the billing service describes it, in JSON.
 */
public class SkuDetails {
    private final String m_sku;
    private final String m_price;
    private final String m_priceCurrencyCode;
    private final int m_priceAmountMicros;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        m_sku = o.getString("productId");
        m_price = o.optString("price");
        m_priceCurrencyCode = o.optString("price_currency_code");
        // optLong gives 0 when the field is missing, and the long is then narrowed to int, so
        // 990000 stays 990000.
        m_priceAmountMicros = (int) o.optLong("price_amount_micros");
    }

    public String getSku() {
        return m_sku;
    }

    public String getPrice() {
        return m_price;
    }

    public String getPriceCurrencyCode() {
        return m_priceCurrencyCode;
    }

    public int getPriceAmountMicros() {
        return m_priceAmountMicros;
    }
}
