/*
 * Stand-in for Amazon's in-app purchasing model (see PurchasingService one folder up).
 */
package com.amazon.device.iap.model;

/**
 * Unlike Amazon's class, this carries no request id or user data.
 */
public class PurchaseResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED, INVALID_SKU, ALREADY_PURCHASED, NOT_SUPPORTED }

    private final RequestStatus m_status;
    private final Receipt m_receipt;

    public PurchaseResponse(RequestStatus status, Receipt receipt) {
        m_status = status;
        m_receipt = receipt;
    }

    public RequestStatus getRequestStatus() {
        return m_status;
    }

    public Receipt getReceipt() {
        return m_receipt;
    }
}
