/*
 * Runs the app as a full-screen activity around a single GL view and forwards lifecycle changes,
 * permission results and user events to GrumpyNative, most of them queued onto the view's event
 * queue. A static singleton, set in onCreate, lets the static helpers create media and network
 * objects, open URLs, show or hide the soft keyboard and request permissions, so onCreate must run
 * before any of them. Keyboard state comes from two flags: m_keyboardShown tracks what
 * showKeyboard and hideKeyboard asked for, and m_keyboardDidShow tracks what the layout listener
 * last measured. Native code hears of a hidden keyboard only when both agree.
 */
package com.dorrelio.grumpy;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import java.util.Calendar;
import java.util.TimeZone;

public class GrumpyActivity extends AppCompatActivity {

    private static final String TAG = "GrumpyActivity";

    /**
     * Set in onCreate and never cleared; every static method below dereferences it, so calling one
     * before onCreate throws a NullPointerException.
     */
    private static GrumpyActivity m_singleton;

    private GrumpyGLView m_glView;
    private RelativeLayout m_rootLayout;

    /**
     * Becomes true only on KitKat and later; applyImmersiveMode does nothing while it is false.
     */
    private boolean m_immersiveModeEnabled;

    /**
     * Set each time the layout listener measures a keyboard-sized gap, and consumed by the next
     * onKeyboardHidden call.
     */
    private boolean m_keyboardDidShow;
    /**
     * Written only on the UI thread, by showKeyboard, hideKeyboard and onKeyboardHidden; it means
     * a keyboard was asked for and not yet taken down.
     */
    private boolean m_keyboardShown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate so that static helpers reached during the rest of setup
        // already find this instance.
        m_singleton = this;

        // Window features have to be requested before any content is added, which is why this
        // comes ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // hide software nav bar
        m_immersiveModeEnabled = false;
        // Any Throwable from the version check or listener setup is swallowed silently, so the
        // activity still starts without immersive handling.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                m_immersiveModeEnabled = true;
            }
            if (m_immersiveModeEnabled) {
                Log.v(TAG, "Enable immersive mode");
                getWindow().getDecorView().setOnSystemUiVisibilityChangeListener (
                        new View.OnSystemUiVisibilityChangeListener() {
                            @Override
                            public void onSystemUiVisibilityChange(int visibility) {
                                // The fullscreen bit is clear when the system bars have come back,
                                // so the bars are hidden again right away.
                                if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                                    applyImmersiveMode();
                                }
                            }
                        }
                );
            }
        } catch (Throwable t) {}

        // The GL view fills a RelativeLayout rather than being the content view itself;
        // getRootLayout hands that layout out.
        m_rootLayout = new RelativeLayout(this);
        m_glView = new GrumpyGLView(this);
        m_rootLayout.addView(m_glView);
        setContentView(m_rootLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));

        m_rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    Rect r = new Rect();
                    m_rootLayout.getWindowVisibleDisplayFrame(r);
                    int screenHeight = m_rootLayout.getRootView().getHeight();
                    // r.bottom is the position above soft keypad or device button.
                    // if keypad shows, the r.bottom is smaller than that before.
                    int keypadHeight = screenHeight - (r.bottom - r.top);
                    // Example: root view height 1920 with a visible frame from 0 to 1200 gives
                    // 720, which is at least 100, so the keyboard counts as shown. A frame from 0
                    // to 1860 gives 60, which counts as hidden. This runs on every layout pass, so
                    // onKeyboardShown and its native call can repeat while the keyboard stays up.
                    if (keypadHeight < 100) {
                        // keyboard is hidden
                        onKeyboardHidden();
                    } else {
                        // keyboard is shown
                        onKeyboardShown();
                    }
                }
            }
        );
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "Exit");
        // Ends the whole process once the activity is destroyed, so no static state, including
        // m_singleton, carries over to a later launch in the same process.
        System.exit(0);
    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        super.onStop();
    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        // The native pause is queued before the view's own onPause; onResume mirrors this by
        // resuming the view first and queueing the native resume after it.
        m_glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                GrumpyNative.NativeOnPause();
            }
        });
        m_glView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        super.onResume();
        m_glView.onResume();
        m_glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                GrumpyNative.NativeOnResume();
            }
        });
    }

    public RelativeLayout getRootLayout() {
        return m_rootLayout;
    }

    /**
     * Unlike the lifecycle calls this goes through the view's queueUserEvent, carrying the event
     * name and parameter unchanged to native code.
     */
    public void enqueueUserEvent(final String eventName, final String param) {
        m_glView.queueUserEvent(new Runnable() {
            @Override
            public void run() {
                GrumpyNative.NativeOnUserEvent(eventName, param);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            // Immersive flags are reapplied each time the window regains focus.
            applyImmersiveMode();
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String permissions[],
            int[] grantResults)
    {
        Log.d(TAG, "onRequestPermissionsResult: requestCode=" + requestCode);
        // 100 is the request code used by requestPermissions below; results with any other code
        // are ignored and never reach native code.
        if (requestCode == 100) {
            boolean bFinalGranted = false;
            // An empty result array counts as not granted. The loop does not stop at the first
            // denial, so every denied permission is logged.
            if (grantResults.length > 0) {
                bFinalGranted = true;
                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        Log.d(TAG, "permission not granted: " + permissions[i]);
                        bFinalGranted = false;
                    }
                }
            }
            Log.d(TAG, "permission grant result: " + bFinalGranted);
            // Copied into a final local so the anonymous Runnable can capture it.
            final boolean bTempFinalGranted = bFinalGranted;
            m_glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    GrumpyNative.NativeOnRequestPermissionsResult(bTempFinalGranted);
                }
            });
        }
    }

    private void onKeyboardShown() {
        Log.d(TAG, "keyboard shown");
        m_keyboardDidShow = true;
        GrumpyNative.NativeOnKeyboardShown();
    }

    private void onKeyboardHidden() {
        // only report a hide that follows a seen show
        boolean keyboardDidShow = m_keyboardDidShow;
        m_keyboardDidShow = false;
        if (keyboardDidShow) {
            Log.v(TAG, "keyboard hidden");
        }
        // hideKeyboard clears m_keyboardShown before it hides, so only a keyboard closed some
        // other way while m_keyboardShown was still set triggers the native hidden callback.
        if (m_keyboardShown && keyboardDidShow) {
            Log.v(TAG, "keyboard dismissed");
            m_keyboardShown = false;
            GrumpyNative.NativeOnKeyboardHidden();
        }
    }

    private void applyImmersiveMode() {
        try {
            if (m_immersiveModeEnabled) {
                // Starts from the current flags and ORs more in, so visibility bits set elsewhere
                // are kept.
                int uiOptions = getWindow().getDecorView().getSystemUiVisibility();
                uiOptions |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
                uiOptions |= View.SYSTEM_UI_FLAG_FULLSCREEN;
                uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                uiOptions |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                // Sticky mode lets the bars hide again on their own after a swipe.
                uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                getWindow().getDecorView().setSystemUiVisibility(uiOptions);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in applyImmersiveMode: " + t.toString(), t);
        }
    }

    /**
     * Like the other static factories, this needs m_singleton, so onCreate must have run first.
     */
    public static GrumpyMediaPlayer createMediaPlayer() {
        return new GrumpyMediaPlayer(m_singleton);
    }

    public static GrumpyAudioTrack createAudioTrack() {
        return new GrumpyAudioTrack();
    }

    /**
     * The new connection is handed the GL view rather than the activity.
     */
    public static GrumpyURLConnection createURLConnection() {
        return new GrumpyURLConnection(m_singleton.m_glView);
    }

    /**
     * Despite the name, useInternalBrowser true opens WebBrowserActivity with the URL in the "url"
     * extra, while false sends an ACTION_VIEW intent to whatever handles the URI. Failures such as
     * no matching activity are only logged.
     */
    public static void launchExternalBrowser(final String urlString, boolean useInternalBrowser) {
        try {
            if (useInternalBrowser) {
                Intent browserIntent = new Intent(m_singleton, WebBrowserActivity.class);
                browserIntent.putExtra("url", urlString);
                m_singleton.startActivity(browserIntent);
            }
            else {
                Uri uri = Uri.parse(urlString);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                m_singleton.startActivity(intent);
            }
        } catch (Throwable t) {
            Log.e(TAG, "error in launchExternalBrowser: " + t.toString(), t);
        }
    }

    public static String getLocalTimezoneName() {
        // Calendar.getInstance uses the default time zone, so this returns that zone's ID, for
        // example "America/New_York".
        Calendar calendar = Calendar.getInstance();
        TimeZone timezone = calendar.getTimeZone();
        return timezone.getID();
    }

    public static void showKeyboard() {
        try {
            // The service is looked up on the calling thread; the state check, the show and the
            // focus request all run later on the UI thread.
            final InputMethodManager mgr = (InputMethodManager)
                    m_singleton.getSystemService(Context.INPUT_METHOD_SERVICE);
            m_singleton.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // The m_keyboardShown guard turns repeated calls into no-ops until
                        // hideKeyboard or a user dismissal clears it.
                        if (!m_singleton.m_keyboardShown && m_singleton.m_glView != null) {
                            Log.d(TAG, "show keyboard");
                            m_singleton.m_keyboardShown = true;
                            mgr.showSoftInput(m_singleton.m_glView, 0);
                            m_singleton.m_glView.requestFocus();
                        }
                    }
                }
            );
        } catch (Throwable t) {
            Log.e(TAG, "error in showKeyboard: " + t.toString(), t);
        }
    }

    public static void hideKeyboard() {
        try {
            final InputMethodManager mgr = (InputMethodManager)
                    m_singleton.getSystemService(Context.INPUT_METHOD_SERVICE);
            m_singleton.runOnUiThread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Does nothing unless showKeyboard asked for the keyboard earlier.
                        if (m_singleton.m_keyboardShown && m_singleton.m_glView != null) {
                            Log.d(TAG, "hide keyboard");
                            m_singleton.m_keyboardShown = false;
                            // workaround: call showSoftInput before hiding
                            mgr.showSoftInput(m_singleton.m_glView, 0);
                            mgr.hideSoftInputFromWindow(m_singleton.m_glView.getWindowToken(), 0);
                        }
                    }
                }
            );
        } catch (Throwable t) {
            Log.e(TAG, "error in hideKeyboard: " + t.toString(), t);
        }
    }

    /**
     * Takes a ';'-separated list, for example
     * "android.permission.CAMERA;android.permission.RECORD_AUDIO", which splits into two entries;
     * a null string means an empty list. The outcome always reaches native code as a single
     * boolean, either queued here or through onRequestPermissionsResult with code 100.
     */
    public static void requestPermissions(
            String permissionsString,
            final String rationaleText,
            final String rationaleButton)
    {
        String permissionList[] = new String[0];
        if (permissionsString != null) {
            permissionList = permissionsString.split(";");
        }

        int err = -1;
        // Finds the first permission not yet granted; only that one decides whether a rationale is
        // shown, yet the full list is requested either way.
        for (int i = 0; i < permissionList.length; i++) {
            if (ContextCompat.checkSelfPermission(m_singleton, permissionList[i])
                    != PackageManager.PERMISSION_GRANTED) {
                err = i;
                break;
            }
        }
        // With nothing missing, including an empty or null list, success is reported at once and
        // no system dialog appears.
        if (err < 0) {
            // all permissions already granted
            m_singleton.m_glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    GrumpyNative.NativeOnRequestPermissionsResult(true);
                }
            });
            return;
        }

        // The rationale dialog asks for the permissions whether it is closed by its button or
        // cancelled with back; touching outside it cannot close it, so each way out leads to the
        // request.
        if (ActivityCompat.shouldShowRequestPermissionRationale(
                m_singleton, permissionList[err]))
        {
            Log.d(TAG, "show permissions rationale");
            final String finalPermissionsArray[] = permissionList;
            m_singleton.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = new AlertDialog.Builder(m_singleton);
                    builder.setMessage(rationaleText);
                    builder.setNeutralButton(rationaleButton,
                        new DialogInterface.OnClickListener() {
                            @Override public void onClick(DialogInterface dialog, int which) {
                                Log.d(TAG, "request permissions now");
                                ActivityCompat.requestPermissions(m_singleton, finalPermissionsArray, 100);
                            }
                        }
                    );
                    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override public void onCancel(DialogInterface dialog) {
                            Log.d(TAG, "request permissions now");
                            ActivityCompat.requestPermissions(m_singleton, finalPermissionsArray, 100);
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.show();
                }
            });
        }
        else {
            final String finalPermissionsArray[] = permissionList;
            m_singleton.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "request permissions directly");
                    ActivityCompat.requestPermissions(m_singleton, finalPermissionsArray, 100);
                }
            });
        }
    }
}
