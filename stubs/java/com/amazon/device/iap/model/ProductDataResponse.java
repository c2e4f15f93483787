/*
 * Stand-in for Amazon's in-app purchasing model (see PurchasingService one folder up).
 */
package com.amazon.device.iap.model;

import java.util.Map;

/**
 * Unlike Amazon's class, this one carries no request id or unavailable SKUs.
 */
public class ProductDataResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus m_status;
    private final Map<String, Product> m_productData;

    public ProductDataResponse(RequestStatus status, Map<String, Product> productData) {
        m_status = status;
        m_productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return m_status;
    }

    public Map<String, Product> getProductData() {
        return m_productData;
    }
}
