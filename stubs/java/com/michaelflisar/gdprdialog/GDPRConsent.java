/*
 * Stand-in for the consent dialog library (see GDPR in this folder).
 */
package com.michaelflisar.gdprdialog;

public enum GDPRConsent { NO_CONSENT, NON_PERSONAL_CONSENT_ONLY, PERSONAL_CONSENT }
