/*
 * Stand-in for the consent dialog library (see GDPR in this folder).
 */
package com.michaelflisar.gdprdialog;

public enum GDPRLocation { UNDEFINED, IN_EAA, NOT_IN_EAA }
