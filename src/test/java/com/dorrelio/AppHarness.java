/*
 * Base for app-level tests. Before each test it clears the static state of the app's singletons
 * and libraries, sends the connectivity broadcast again and records the engine log's current
 * length. Subclasses launch MainActivity through launch or launchWithAds, run the main looper with
 * idle and the renderer on the GL thread with onGlThread, and read what reached the engine from
 * the log lines written after the mark. The helpers read private fields by reflection.
 */
package com.dorrelio;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.amazon.device.iap.PurchasingService;
import com.dorrelio.admanager.adapter.admob.AdmobCommon;
import com.dorrelio.admanager.network.CrossPromoClient;
import com.dorrelio.admanager.network.NetworkMonitor;
import com.dorrelio.admanager.network.SequenceClient;
import com.dorrelio.admanager.notification.LocalNotificationManager;
import com.dorrelio.admanager.provider.InterstitialProvider;
import com.dorrelio.admanager.provider.ProviderList;
import com.dorrelio.admanager.provider.ProviderManager;
import com.dorrelio.admanager.provider.RewardedAdProvider;
import com.dorrelio.admanager.worker.WorkerManager;
import com.dorrelio.grumpy.GrumpyActivity;
import com.dorrelio.mahjong.MainActivity;
import com.michaelflisar.gdprdialog.GDPR;
import com.unity3d.ads.UnityAds;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as one process would, with Robolectric as the host. All tests share one sandbox
 * (the engine stand-in loads into one class loader only), so each starts from a fresh process's
 * static state. The engine stand-in writes its calls to GRUMPY_NATIVE_LOG, set by the build.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {
    /**
     * Evaluated when the class loads; without GRUMPY_NATIVE_LOG set, new File(null) throws and the
     * class fails to load.
     */
    private static final File ENGINE_LOG = new File(System.getenv("GRUMPY_NATIVE_LOG"));

    protected Application app;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    /**
     * Byte offset into the engine log; engineCalls reads only from this point on.
     */
    private long m_engineMark;

    @Before
    public void freshProcess() throws Exception {
        // Only the listed classes have their statics reset; static state of any other class
        // carries over between tests.
        for (Class<?> c : Arrays.asList(MainActivity.class, GrumpyActivity.class, ProviderManager.class,
                InterstitialProvider.class, RewardedAdProvider.class, WorkerManager.class, NetworkMonitor.class,
                SequenceClient.class, CrossPromoClient.class, LocalNotificationManager.class, AdmobCommon.class,
                GDPR.class, UnityAds.class, PurchasingService.class)) {
            resetStatics(c);
        }
        app = RuntimeEnvironment.getApplication();
        // Android's connectivity broadcast is sticky: a receiver gets it when it registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Marks the log's end, so engine calls from earlier tests are not seen.
        m_engineMark = ENGINE_LOG.length();
    }

    /**
     * Resets each static, non-synthetic field of one class: non-final ones become null or the
     * primitive default, final Maps and ProviderLists are cleared, and any other final value is
     * left as it is.
     */
    private static void resetStatics(Class<?> c) throws Exception {
        for (Field f : c.getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) || f.isSynthetic()) {
                continue;
            }
            f.setAccessible(true);
            Object value = f.get(null);
            if (!Modifier.isFinal(f.getModifiers())) {
                // The element of a fresh one-element array of the field's type is that type's
                // default, for example 0 for int or false for boolean.
                f.set(null, f.getType().isPrimitive() ? Array.get(Array.newInstance(f.getType(), 1), 0) : null);
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).clear();
            } else if (value instanceof ProviderList) {
                ((ProviderList) value).getProviders().clear();
            }
        }
    }

    /**
     * Launches MainActivity (create, start, resume) with the given dorrelio.store meta-data.
     */
    protected MainActivity launch(String store) {
        // Edits the package's application info in place before the activity is built.
        ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
        // A missing meta-data bundle is created first, so putString has a bundle to write into.
        if (info.metaData == null) {
            info.metaData = new Bundle();
        }
        info.metaData.putString("dorrelio.store", store);
        // Runs create, start and resume, then makes the window visible; idle then runs the
        // main-thread work the launch posted.
        controller = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * Launches and gives consent to personalized ads, which starts the ad manager.
     */
    protected MainActivity launchWithAds() {
        // Depends on the launch showing a dialog whose positive button gives consent.
        launch(null);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        return activity;
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    protected void clickDialogButton(int which) {
        // Work posted by the click runs in the idle that follows.
        latestDialog().getButton(which).performClick();
        idle();
    }

    /**
     * Substring match over the messages Robolectric's ShadowLog captured for the tag; null
     * messages are skipped.
     */
    protected static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg != null && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads a field by name, walking up from the owner's class through its superclasses; a Class
     * owner means a static field. A name found nowhere leaves getSuperclass returning null, and
     * the next lookup throws NullPointerException.
     */
    protected static Object field(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner instanceof Class ? null : owner);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
    }

    protected GLSurfaceView glView() {
        // Takes the root layout's first child to be the GL view.
        return (GLSurfaceView) activity.getRootLayout().getChildAt(0);
    }

    /**
     * Calls the renderer on the GL thread, as that thread would, and waits for it.
     */
    protected void onGlThread(final RendererCall call) throws Exception {
        final GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field(glView(), "m_renderer");
        final CountDownLatch done = new CountDownLatch(1);
        glView().queueEvent(new Runnable() {
            @Override
            public void run() {
                call.run(renderer);
                done.countDown();
            }
        });
        // Waits at most 10 seconds; a call that throws never counts down, so it shows up as this
        // timeout.
        assertTrue("the GL thread ran nothing", done.await(10, TimeUnit.SECONDS));
    }

    protected interface RendererCall {
        void run(GLSurfaceView.Renderer renderer);
    }

    protected void drawFrame() throws Exception {
        onGlThread(new RendererCall() {
            public void run(GLSurfaceView.Renderer renderer) {
                renderer.onDrawFrame(null);
            }
        });
    }

    /**
     * What reached the engine since this test began, or since the last markEngine.
     */
    protected List<String> engineCalls() throws Exception {
        List<String> calls = new ArrayList<String>();
        try (RandomAccessFile file = new RandomAccessFile(ENGINE_LOG, "r")) {
            // The mark is capped at the current length: a mark of 500 in a 300-byte file seeks to
            // 300 and reads no lines.
            file.seek(Math.min(m_engineMark, file.length()));
            // readLine turns each byte into one character, so non-ASCII text comes back altered.
            for (String line; (line = file.readLine()) != null; ) {
                calls.add(line);
            }
        }
        return calls;
    }

    protected void markEngine() {
        // Later engineCalls skip everything written so far.
        m_engineMark = ENGINE_LOG.length();
    }

    /**
     * Waits until the engine has received these calls, in this order (others may come between).
     */
    protected void awaitEngine(String... expected) throws Exception {
        // Polls every 20 ms for up to 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        List<String> calls;
        do {
            calls = engineCalls();
            // Greedy in-order match: expected [A, B] against calls [A, X, B] moves next to 2,
            // while calls [B, A] reach only 1.
            int next = 0;
            for (String call : calls) {
                if (next < expected.length && call.equals(expected[next])) {
                    ++next;
                }
            }
            if (next == expected.length) {
                return;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < deadline);
        // The message shows the calls from the last read.
        fail("engine calls " + calls + " lack " + Arrays.asList(expected));
    }

    /**
     * The user events that reached the engine, in order, as "type arg".
     */
    protected List<String> userEvents() throws Exception {
        List<String> events = new ArrayList<String>();
        for (String call : engineCalls()) {
            // Only lines starting with the prefix and its space count; cutting off the prefix
            // leaves "type arg".
            if (call.startsWith("NativeOnUserEvent ")) {
                events.add(call.substring("NativeOnUserEvent ".length()));
            }
        }
        return events;
    }
}
