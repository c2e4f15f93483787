/*
 * Stand-in for the consent dialog library's setup (see GDPR in this folder).
 */
package com.michaelflisar.gdprdialog;

public class GDPRSetup {

    private final GDPRNetwork[] m_networks;
    private String m_privacyPolicy;
    private boolean m_forceSelection;

    public GDPRSetup(GDPRNetwork... networks) {
        m_networks = networks;
    }

    public GDPRSetup withPrivacyPolicy(String url) {
        m_privacyPolicy = url;
        return this;
    }

    /**
     * Kept for the caller; the stand-in always shows a plain dialog.
     */
    public GDPRSetup withBottomSheet(boolean bottomSheet) {
        return this;
    }

    public GDPRSetup withForceSelection(boolean forceSelection) {
        m_forceSelection = forceSelection;
        return this;
    }

    /**
     * Kept for the caller; no location service can be reached here.
     */
    public GDPRSetup withCheckRequestLocation(boolean... options) {
        return this;
    }

    GDPRNetwork[] getNetworks() {
        return m_networks;
    }

    String getPrivacyPolicy() {
        return m_privacyPolicy;
    }

    boolean isForceSelection() {
        return m_forceSelection;
    }
}
