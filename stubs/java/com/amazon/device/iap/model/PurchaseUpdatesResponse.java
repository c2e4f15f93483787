/*
 * Stand-in for Amazon's in-app purchasing model (see PurchasingService one folder up).
 */
package com.amazon.device.iap.model;

import java.util.List;

/**
 * Unlike Amazon's class, this stub carries no request id or user data.
 */
public class PurchaseUpdatesResponse {

    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus m_status;
    private final List<Receipt> m_receipts;
    private final boolean m_hasMore;

    public PurchaseUpdatesResponse(RequestStatus status, List<Receipt> receipts, boolean hasMore) {
        m_status = status;
        m_receipts = receipts;
        m_hasMore = hasMore;
    }

    public RequestStatus getRequestStatus() {
        return m_status;
    }

    public List<Receipt> getReceipts() {
        return m_receipts;
    }

    public boolean hasMore() {
        return m_hasMore;
    }
}
