/*
 * Stand-in for the consent dialog library's list of networks (see GDPR in this folder): the
 * networks that ProviderManager names.
 */
package com.michaelflisar.gdprdialog;

/**
 * Each constant is one network entry, created once when the class loads; the GDPR dialog lists, by
 * name, whichever of these entries GDPRSetup was given.
 */
public class GDPRDefinitions {
    public static final GDPRNetwork ADMOB = new GDPRNetwork("AdMob");
    public static final GDPRNetwork ADBUDDIZ = new GDPRNetwork("AdBuddiz");
    public static final GDPRNetwork ADCOLONY = new GDPRNetwork("AdColony");
    public static final GDPRNetwork APPLOVIN = new GDPRNetwork("AppLovin");
    public static final GDPRNetwork CHARTBOOST = new GDPRNetwork("Chartboost");
    public static final GDPRNetwork FABRIC = new GDPRNetwork("Fabric");
    public static final GDPRNetwork FIREBASE_DATABASE = new GDPRNetwork("Firebase Database");
    public static final GDPRNetwork FIREBASE_CRASH = new GDPRNetwork("Firebase Crash Reporting");
    public static final GDPRNetwork FIREBASE_ANALYTICS = new GDPRNetwork("Firebase Analytics");
    public static final GDPRNetwork FLURRY = new GDPRNetwork("Flurry");
    public static final GDPRNetwork GOOGLE_ANALYTICS = new GDPRNetwork("Google Analytics");
    public static final GDPRNetwork HEYZAP = new GDPRNetwork("Heyzap");
    public static final GDPRNetwork INFLUENCE_MOBILE = new GDPRNetwork("Influence Mobile");
    public static final GDPRNetwork KIDOZ = new GDPRNetwork("Kidoz");
    public static final GDPRNetwork LOOPME = new GDPRNetwork("LoopMe");
    public static final GDPRNetwork ONESIGNAL = new GDPRNetwork("OneSignal");
    public static final GDPRNetwork UNITY = new GDPRNetwork("Unity Ads");
    public static final GDPRNetwork VUNGLE = new GDPRNetwork("Vungle");
    public static final GDPRNetwork YOUAPPI = new GDPRNetwork("YouAppi");
}
