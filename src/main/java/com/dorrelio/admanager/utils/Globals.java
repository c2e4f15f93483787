/*
 * Holds shared compile-time constants for the ad code: a preferences name, two storage path
 * templates, a privacy policy address, the rating interval, two JSON documents used as fallbacks,
 * and a debug flag.
 */
package com.dorrelio.admanager.utils;

public class Globals {

    /**
     * As a static final String this value is inlined into every class that reads it, so changing
     * it means rebuilding those classes too.
     */
    public static final String PREFERENCES_FILENAME = "admanager_prefs";

    public static final String CROSSPROMO_FIREBASE_PATH = "gs://%bucket%/crosspromo/android/crosspromo.json";
    /**
     * Uses the same token scheme plus a %package% token that becomes the JSON file's base name,
     * giving one file per package under mediation/android.
     */
    public static final String SEQUENCE_FIREBASE_PATH = "gs://%bucket%/mediation/android/%package%.json";
    public static final String PRIVACY_POLICY_URL = "https://www.iubenda.com/privacy-policy/7978636";

    /**
     * Every this many interstitials, the app first asks to be rated.
     */
    public static final int RATING_PLEA_PERIOD = 10;
    
    /**
     * One compile-time constant built by concatenating literals into a JSON object with a single
     * "apps" array of nine entries. Each entry has icon, title, package and priority, and each
     * priority is 1 or 2, so several entries share a value. The last entry has no trailing comma,
     * so appended entries need one added before them to keep the JSON valid.
     */
    public static final String FALLBACK_CROSSPROMO=
            "{\"apps\": "+
            "[{\"icon\": \"http://cdn.crosspromo.example/assets-dev/img/0bdea189fb08d5eb10f8a33b9d88657fb4ebe70e-icon.png\", "+
            "\"title\": \"Match 3 Adventure - Mystery Mansion Puzzle\", "+
            "\"package\": \"com.dg.dorrelio.match3.new.quest.mystery.mansion\", "+
            "\"priority\": 1}, "+

            "{\"icon\": \"http://cdn.crosspromo.example/assets-dev/img/592ad779e08baded344abd8714069d85670d45b8-icon.png\", "+
            "\"title\": \"Bubble Pop Journey: Fairy King Quest\", "+
            "\"package\": \"com.dg.dorrelio.bubble.pop.quest.fairy.king\", "+
            "\"priority\": 2}, "+

            "{\"icon\": \"http://cdn.crosspromo.example/assets-dev/img/454b61ab39008e4b5c9b3b212622e7e382e3b3d4-icon.png\", "+
            "\"title\": \"Mahjong Quest - The Fairy King\", "+
            "\"package\": \"com.dg.dorrelio.mahjong.king\", "+
            "\"priority\": 1}, "+

            "{\"icon\": \"http://cdn.crosspromo.example/assets-dev/img/3d1da9935b03e2c531fceb41059e3e0af2776b82-icon.png\", "+
            "\"title\": \"Mahjong Blitz - Land of Knights & Dragons\", "+
            "\"package\": \"com.dg.dorrelio.mahjong.blitz.knights.dragons\", "+
            "\"priority\": 2}, "+

            "{\"icon\": \"http://cdn.crosspromo.example/assets-dev/img/1d3cbd6239984e080a01360a87ad23e2396e9b9a-icon.png\", "+
            "\"title\": \"Mahjong Halloween Adventure: Monster Mania\", "+
            "\"package\": \"com.dg.dorrelio.mahjong.halloween\", "+
            "\"priority\": 1}, "+

            "{\"icon\": \"http://cdn.crosspromo.example/assets-dev/img/8bb353ff1a89b2f0d5161884b9aa5149954fd7a1-icon.png\", "+
            "\"title\": \"Mahjong - Secret Elven Journey\", "+
            "\"package\": \"com.dg.dorrelio.mahjong.secretelvenjourney\", "+
            "\"priority\": 2}, "+

            "{\"icon\": \"http://cdn.crosspromo.example/assets-dev/img/af7ba2a16bb24bc2887ddcf96399aa138a2ff050-icon.png\", "+
            "\"title\": \"Mahjong Mystery: Escape The Spooky Mansion\", "+
            "\"package\": \"com.dg.dorrelio.mahjong.mysterymansion\", "+
            "\"priority\": 2}, "+

            "{\"icon\": \"http://cdn.crosspromo.example/assets-dev/img/16885403008cbec6b0804b7c539e0dc1d0e2aa2c-icon.png\", "+
            "\"title\": \"Bubble Pop Secret Elves\", "+
            "\"package\": \"com.dg.dorrelio.quest.free.secret.elven.journey.adventure\", "+
            "\"priority\": 1}, "+

            "{\"icon\": \"http://cdn.crosspromo.example/assets-dev/img/a417577695f72a8bfdfc656a3002e8f68211abbe-icon.png\", "+
            "\"title\": \"Mahjong World Adventure - The Treasure Trails\", "+
            "\"package\": \"com.dg.dorrelio.mahjong.world.adventure.treasure\", "+
            "\"priority\": 1}"+

            "]}";

    /**
     * JSON object with an "enabled" map that switches five network keys on, and an "ads" map with
     * "interstitial" and "rewarded" sections. Each section's "default" array holds single-key
     * objects, one network per object, each with the value 100, in the order written. The
     * interstitial list names four networks and the rewarded list five, so one enabled key appears
     * only in the rewarded list.
     */
    public static final String FALLBACK_SEQUENCE=
            "{ \"enabled\" : { \"admob\": true,\"adbuddiz\": true,\"applovin\": true,\"heyzap\": true,\"unity\": true }, \"ads\" : "+
                "{ \"interstitial\" : { \"default\" : [{\"admob\":100},{\"unity\":100},{\"applovin\":100},{\"heyzap\":100}] }, "+
                "\"rewarded\" : { \"default\" : [{\"admob\":100},{\"unity\":100},{\"applovin\":100},{\"adbuddiz\":100},{\"heyzap\":100}] } } }";

    /**
     * Compile-time false, so any branch guarded by this flag does nothing unless the constant
     * itself is changed.
     */
    public static final boolean LOG_DEBUG_SECRETS = false;
}
