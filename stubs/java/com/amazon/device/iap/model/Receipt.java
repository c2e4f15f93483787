/*
 * Stand-in for Amazon's in-app purchasing model (see PurchasingService one folder up).
 */
package com.amazon.device.iap.model;

/**
 * Unlike Amazon's receipt, this has no purchase date, cancel date or cancel flag.
 */
public class Receipt {

    private final String m_receiptId;
    private final String m_sku;
    private final ProductType m_productType;

    public Receipt(String receiptId, String sku, ProductType productType) {
        m_receiptId = receiptId;
        m_sku = sku;
        m_productType = productType;
    }

    public String getReceiptId() {
        return m_receiptId;
    }

    public String getSku() {
        return m_sku;
    }

    public ProductType getProductType() {
        return m_productType;
    }
}
