/*
 * Tests the GDPR consent flow between MainActivity and ProviderManager. On a launch with no stored
 * answer, a dialog that cannot be cancelled is shown, and the ad manager is created only once a
 * button is clicked. A later process reuses the stored answer at once. When the dialog is reopened
 * from the GL thread, a changed answer is passed on to the Unity Ads metadata preferences.
 */
package com.dorrelio.mahjong;

import android.content.DialogInterface;
import android.opengl.GLSurfaceView;

import com.dorrelio.AppHarness;
import com.dorrelio.admanager.provider.ProviderManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The consent dialog on a first launch, the stored answer on later ones, and a changed answer.
 */
public class ConsentTest extends AppHarness {

    @Test
    public void firstLaunchAsksAndOnlyTheAnswerStartsTheAdManager() throws Exception {
        // Buttons and expected consents pair up by index: positive gives consent true, while
        // neutral and negative both give false.
        int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE };
        boolean[] consents = { true, false, false };
        for (int i = 0; i < buttons.length; i++) {
            // Each round starts a new process and clears the "gdpr" preferences. Without the
            // clear, the previous round's stored answer would be used and no dialog would appear.
            freshProcess();
            app.getSharedPreferences("gdpr", 0).edit().clear().commit();
            launch(null);
            assertTrue(latestDialog().isShowing());
            assertFalse("forced selection", shadowOf(latestDialog()).isCancelable());
            assertFalse(ProviderManager.getInstance().isCreated());

            clickDialogButton(buttons[i]);
            assertTrue(ProviderManager.getInstance().isCreated());
            // Every answer marks the user as a GDPR subject, refusals included.
            assertTrue(MainActivity.isGDPRSubject());
            assertEquals(consents[i], ProviderManager.getInstance().getUserConsent());
        }
    }

    @Test
    public void laterLaunchUsesTheStoredAnswerAtOnce() throws Exception {
        launch(null);
        clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
        // The second launch must create the manager with no click, taking consent false from the
        // neutral answer stored by the first.
        freshProcess();
        launch(null);
        assertTrue(ProviderManager.getInstance().isCreated());
        assertFalse(ProviderManager.getInstance().getUserConsent());
        assertTrue(MainActivity.isGDPRSubject());
    }

    @Test
    public void reopenedDialogForwardsAChangedAnswerToEveryProvider() throws Exception {
        // Before the change, the Unity Ads metadata must hold consent as the string "true", not a
        // boolean.
        launchWithAds();
        assertEquals("true", app.getSharedPreferences("unityads-metadata", 0).getString("gdpr.consent", null));

        // The dialog is requested from the renderer's thread, as the engine calls it. idle() then
        // runs pending main-thread work so that the dialog is showing before the check.
        onGlThread(new RendererCall() {
            public void run(GLSurfaceView.Renderer renderer) {
                MainActivity.showGDPRConsentDialog();
            }
        });
        idle();
        assertTrue(latestDialog().isShowing());
        clickDialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ProviderManager.getInstance().getUserConsent());
        // The refusal must reach both ProviderManager and the Unity Ads metadata, which now stores
        // "false".
        assertEquals("false", app.getSharedPreferences("unityads-metadata", 0).getString("gdpr.consent", null));
    }
}
