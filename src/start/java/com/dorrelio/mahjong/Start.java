package com.dorrelio.mahjong;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric as the host: MainActivity is created,
 * started and resumed. Robolectric draws no frames and sends no connectivity broadcast, so this
 * does that part of the host: the connectivity broadcast Android sends when a receiver
 * registers, and the GL thread's renderer calls (surface created, changed, frames). What reaches
 * the engine stand-in (stubs/native-lib.c) is printed on standard output.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    private static final int FRAMES = 3;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.out.flush();
        // GrumpyActivity.onDestroy would end the process itself; the app is left running until here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();

        GLSurfaceView view = (GLSurfaceView) activity.getRootLayout().getChildAt(0);
        Field field = view.getClass().getDeclaredField("m_renderer");
        field.setAccessible(true);
        final GLSurfaceView.Renderer renderer = (GLSurfaceView.Renderer) field.get(view);
        final int width = view.getResources().getDisplayMetrics().widthPixels;
        final int height = view.getResources().getDisplayMetrics().heightPixels;
        final CountDownLatch drawn = new CountDownLatch(1);
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, width, height);
                for (int i = 0; i < FRAMES; i++) {
                    renderer.onDrawFrame(null);
                }
                drawn.countDown();
            }
        });
        if (!drawn.await(10, TimeUnit.SECONDS)) {
            throw new AssertionError("the GL thread drew no frame");
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
