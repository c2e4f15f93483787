/*
 * Stand-in for the consent dialog library's network entry (see GDPR in this folder).
 */
package com.michaelflisar.gdprdialog;

public class GDPRNetwork {

    private final String m_name;

    public GDPRNetwork(String name) {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }
}
