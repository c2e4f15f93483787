/*
 * Tests the static services that MainActivity offers the engine once a launch with a given store
 * value has run. These cover the layout and splash, store choice, spinner and splash removal,
 * media store inserts, sharing, network state, logging, login answers and back-button dispatch.
 * Tests that launch more than once call freshProcess in between, so each launch starts without the
 * previous activity, store or registered workers.
 */
package com.dorrelio.mahjong;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.dorrelio.AppHarness;
import com.dorrelio.admanager.worker.Worker;
import com.dorrelio.admanager.worker.WorkerManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * MainActivity's launch and the static services it offers the engine.
 */
public class MainActivityTest extends AppHarness {

    @Test
    public void launchShowsTheGameFullScreenUnderTheSplashAndAsksForConsent() {
        launch(null);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        RelativeLayout root = activity.getRootLayout();
        // The GL surface is child 0 and the splash container is child 1, so the splash is drawn
        // above the game. The splash image is the first child of that container.
        assertEquals(2, root.getChildCount());
        assertTrue(root.getChildAt(0) instanceof GLSurfaceView);
        ImageView splash = (ImageView) ((ViewGroup) root.getChildAt(1)).getChildAt(0);
        assertNotNull(splash.getDrawable());
        assertTrue(latestDialog().isShowing());
    }

    @Test
    public void storeIsChosenByMetaData() throws Exception {
        // Google: set up only with a key (none here), subscriptions reported supported
        for (String google : new String[] { null, "GooglePlay" }) {
            // Both a null store value and "GooglePlay" select the Google store.
            freshProcess();
            launch(google);
            assertFalse(MainActivity.areInAppPurchasesInitialized());
            assertTrue(MainActivity.hasInAppSubscriptions());
        }
        freshProcess();
        // Amazon counts as initialized even without its key, but reports no subscriptions.
        launch("Amazon");
        assertTrue(MainActivity.areInAppPurchasesInitialized());
        assertFalse(MainActivity.hasInAppSubscriptions());
        freshProcess();
        // An unrecognised value such as "sideload" selects no store. Prices are then "", unlike
        // the "N/A" that a store without its key returns.
        launch("sideload");
        assertFalse(MainActivity.areInAppPurchasesInitialized());
        assertFalse(MainActivity.hasInAppSubscriptions());
        assertEquals("", MainActivity.getInAppPurchasePrice("coinpack1"));
    }

    @Test
    public void packageAndArtSetNames() {
        // Before any launch the art set name is empty. After launch it is "mahjong", the last
        // segment of the package name "com.dorrelio.mahjong".
        assertEquals("", MainActivity.getAppArtSetName());
        launch(null);
        assertEquals("com.dorrelio.mahjong", MainActivity.getAppPackageName());
        assertEquals("mahjong", MainActivity.getAppArtSetName());
    }

    @Test
    public void splashFadesOutAndIsRemovedOnce() {
        launch(null);
        // Two removals during the fade must still leave exactly one child after one second of
        // main-looper time, so the fade ends within a second and the splash is removed once.
        MainActivity.removeSplashScreen();
        MainActivity.removeSplashScreen();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1, activity.getRootLayout().getChildCount());
        // A removal after the splash is gone must change nothing.
        MainActivity.removeSplashScreen();
        idle();
        assertEquals(1, activity.getRootLayout().getChildCount());
    }

    @Test
    public void loadingIndicatorShowsOneSpinnerAtMost() {
        launch(null);
        // Showing twice adds one spinner, and hiding twice leaves none without failing on the
        // second call.
        MainActivity.showLoadingIndicator();
        MainActivity.showLoadingIndicator();
        idle();
        assertEquals(1, spinners());
        MainActivity.hideLoadingIndicator();
        MainActivity.hideLoadingIndicator();
        idle();
        assertEquals(0, spinners());
    }

    /**
     * Counts only direct ProgressBar children of the root layout; a spinner nested deeper would
     * not be seen.
     */
    private int spinners() {
        int count = 0;
        for (int i = 0; i < activity.getRootLayout().getChildCount(); i++) {
            if (activity.getRootLayout().getChildAt(i) instanceof ProgressBar) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void photoIsAddedToTheMediaStore() {
        launch(null);
        assertTrue(MainActivity.getPicturesPath().length() > 0);
        // The file need not exist, since only its path is passed. The expected bucket name is the
        // folder "Shots" in lower case.
        File photo = new File(activity.getFilesDir(), "Shots/board.jpg");
        MainActivity.saveImageAsPhoto(photo.getPath());
        List<ShadowContentResolver.InsertStatement> inserts = shadowOf(activity.getContentResolver()).getInsertStatements();
        assertEquals(1, inserts.size());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        // The insert stores the photo's full path in the "_data" column of external images.
        assertEquals(photo.getPath(), inserts.get(0).getContentValues().getAsString("_data"));
        assertEquals("shots", inserts.get(0).getContentValues().getAsString(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME));
    }

    @Test
    public void quitFinishesTheActivity() {
        launch(null);
        MainActivity.quitApp();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void shareLinksToTheChosenStore() throws Exception {
        // Only the end of the shared text is checked, so any message may come before the link.
        launch(null);
        MainActivity.doShare();
        assertTrue(sharedText().endsWith("https://play.google.com/store/apps/details?id=com.dorrelio.mahjong"));
        freshProcess();
        // "AMAZON" in capitals still selects Amazon, as do "Amazon" and "amazon" elsewhere, so
        // store values match regardless of case.
        launch("AMAZON");
        MainActivity.doShare();
        assertTrue(sharedText().endsWith("http://www.amazon.com/gp/mas/dl/android?p=com.dorrelio.mahjong"));
    }

    private String sharedText() {
        // doShare starts a chooser that wraps the ACTION_SEND intent, and the text is read from
        // that inner intent. getNextStartedActivity takes the intent off the queue, so call this
        // once per share.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void networkReachabilityFollowsTheActiveNetwork() {
        launch(null);
        // Robolectric starts with an active network, and clearing it must make the network
        // unreachable.
        assertTrue(MainActivity.isNetworkReachable());
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(MainActivity.isNetworkReachable());
    }

    @Test
    public void loggingCallsLogAndSendNoEngagePostbackWithoutAnId() {
        launch(null);
        MainActivity.logLevelStart("g1", "forest");
        MainActivity.logLevelEnd("g1", "forest", 900, true);
        // A level end with success false logs as abandoned, with no score in the message.
        MainActivity.logLevelEnd("g2", "river", 0, false);
        MainActivity.logInterstitialAdView("default");
        MainActivity.logRewardedAdView("default");
        MainActivity.reportInstallMilestone("3LevelsMilestone");
        assertTrue(logged("Grumpy", "start level g1 forest"));
        assertTrue(logged("Grumpy", "completed level g1 (forest), score: 900"));
        assertTrue(logged("Grumpy", "abandoned level g2 (river)"));
        assertTrue(logged("Grumpy", "reportInstallMilestone: 3LevelsMilestone"));
        // No engage postback task is logged, since no engage id is set up here.
        assertFalse(logged("Grumpy", "PostEngageEventTask"));
    }

    @Test
    public void userIsNeverLoggedIn() {
        // Even before any launch the user is logged out, and the details are an empty JSON object.
        assertFalse(MainActivity.hasUserLogin());
        assertEquals("LOGGED_OUT", MainActivity.getUserLoginStatus());
        assertEquals("{}", MainActivity.getSignedInUserDetails());
        launch(null);
        assertEquals("LOGGED_OUT", MainActivity.getUserLoginStatus());
        assertEquals("{}", MainActivity.getSignedInUserDetails());
    }

    @Test
    public void backGoesToAWorkerThatTakesItElseToTheActivity() throws Exception {
        launch(null);
        // A worker whose back handler returns true consumes the press, so the activity keeps
        // running.
        WorkerManager.getInstance().registerWorker(new Worker() {
            @Override
            public boolean onActivityBackPressed(android.app.Activity a) {
                return true;
            }
        });
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        // After freshProcess no worker is registered, so back reaches the activity and finishes
        // it.
        freshProcess();
        launch(null);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
