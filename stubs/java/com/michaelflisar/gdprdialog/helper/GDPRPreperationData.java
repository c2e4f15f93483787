/*
 * Stand-in for the consent dialog library (see GDPR in this folder): what is known before asking.
 */
package com.michaelflisar.gdprdialog.helper;

import com.michaelflisar.gdprdialog.GDPRLocation;

public class GDPRPreperationData {

    private final GDPRLocation m_location;

    public GDPRPreperationData(GDPRLocation location) {
        m_location = location;
    }

    public GDPRLocation getLocation() {
        return m_location;
    }
}
