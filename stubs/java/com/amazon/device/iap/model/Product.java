/*
 * Stand-in for Amazon's in-app purchasing model (see PurchasingService one folder up).
 */
package com.amazon.device.iap.model;

public class Product {

    private final String m_sku;
    private final String m_price;

    public Product(String sku, String price) {
        m_sku = sku;
        m_price = price;
    }

    public String getSku() {
        return m_sku;
    }

    public String getPrice() {
        return m_price;
    }
}
