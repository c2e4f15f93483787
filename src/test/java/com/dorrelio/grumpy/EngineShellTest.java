/*
 * Tests of the shell between the platform and the engine. GrumpyActivity and its GL view turn
 * lifecycle, touch, key, keyboard and permission callbacks into engine calls. Other tests cover
 * the audio, media, HTTP, browser and timezone services that GrumpyActivity's static factories
 * give the engine. Each test launches, performs the platform action, and then awaits the expected
 * engine calls in order. Where the engine's thread or callbacks are involved, the test waits
 * through awaitEngine rather than asserting at once.
 */
package com.dorrelio.grumpy;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.opengl.GLSurfaceView;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;

import com.dorrelio.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The engine's side: what GrumpyActivity and its views hand to the engine, and the services the
 * engine calls.
 */
public class EngineShellTest extends AppHarness {

    @Test
    public void rendererInitializesOnceAndDeliversQueuedEventsAfterAFrame() throws Exception {
        launch(null);
        // A second onSurfaceCreated, after a size change, reaches the engine again but must not
        // initialize it a second time.
        onGlThread(new RendererCall() {
            public void run(GLSurfaceView.Renderer renderer) {
                renderer.onSurfaceCreated(null, null);
                renderer.onSurfaceChanged(null, 320, 480);
                renderer.onSurfaceCreated(null, null);
            }
        });
        activity.enqueueUserEvent("first", "1");
        activity.enqueueUserEvent("second", null);
        List<String> calls = engineCalls();
        // Initialization passes the app's files directory as the readable path.
        assertEquals(1, calls.stream().filter(c -> c.startsWith("NativeInitialize assets=set readable=\"" + activity.getFilesDir())).count());
        assertEquals(2, calls.stream().filter(c -> c.equals("NativeOnSurfaceCreated")).count());
        assertTrue(calls.contains("NativeOnSurfaceChanged width=320 height=480"));
        // Queued events stay queued until a frame is drawn. After the frame they arrive in the
        // order they were queued, with a null arg kept as null.
        assertTrue(userEvents().isEmpty());

        drawFrame();
        awaitEngine("NativeDrawFrame", "NativeOnUserEvent type=\"first\" arg=\"1\"", "NativeOnUserEvent type=\"second\" arg=null");
    }

    @Test
    public void pauseAndResumeReachTheEngine() throws Exception {
        launch(null);
        awaitEngine("NativeOnResume");
        markEngine();
        // markEngine keeps the launch's NativeOnResume out of the sequence that the awaits below
        // check.
        controller.pause();
        awaitEngine("NativeOnPause");
        controller.resume();
        awaitEngine("NativeOnPause", "NativeOnResume");
    }

    @Test
    public void touchesGoOnePerPointerAndPointerChangesAreNotSent() throws Exception {
        launch(null);
        View view = glView();
        assertTrue(view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0)));
        MotionEvent.PointerProperties[] ids = { pointer(0), pointer(1) };
        MotionEvent.PointerCoords[] at = { coords(1, 2), coords(3, 4) };
        // A second finger goes down at pointer index 1, put in the action's upper bits. The shell
        // sends nothing for a pointer change.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0));
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
        // The engine uses its own action codes: 0 down, 1 move, 2 up. A two-pointer move is split
        // into one call for each pointer, each with count=2, and pressure is printed to two
        // decimals.
        awaitEngine("NativeOnTouch action=0 pointer=0 count=1 x=10.0 y=20.0 pressure=1.00",
                "NativeOnTouch action=1 pointer=0 count=2 x=1.0 y=2.0 pressure=1.00",
                "NativeOnTouch action=1 pointer=1 count=2 x=3.0 y=4.0 pressure=1.00",
                "NativeOnTouch action=2 pointer=0 count=1 x=10.0 y=20.0 pressure=1.00");
        assertEquals(4, engineCalls().stream().filter(c -> c.startsWith("NativeOnTouch")).count());
    }

    private static MotionEvent.PointerProperties pointer(int id) {
        MotionEvent.PointerProperties p = new MotionEvent.PointerProperties();
        p.id = id;
        return p;
    }

    private static MotionEvent.PointerCoords coords(float x, float y) {
        MotionEvent.PointerCoords c = new MotionEvent.PointerCoords();
        c.x = x;
        c.y = y;
        c.pressure = 1;
        return c;
    }

    @Test
    public void keysAreForwardedAndOnlyBackAndGamepadButtonsHandled() throws Exception {
        launch(null);
        View view = glView();
        // Back is handled on key down and gamepad A on key up, with codes 4 and 96. Letter A
        // returns false but is still forwarded, with unicode 97.
        assertTrue(view.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(view.onKeyUp(KeyEvent.KEYCODE_BUTTON_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
        assertFalse(view.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        awaitEngine("NativeOnKey down=true key=4 unicode=0", "NativeOnKey down=false key=96 unicode=0",
                "NativeOnKey down=true key=29 unicode=97");
    }

    @Test
    public void softKeyboardTextBecomesOneKeyUpPerCharacterAndOneBackspacePerDeletion() throws Exception {
        launch(null);
        InputConnection input = glView().onCreateInputConnection(new EditorInfo());
        input.commitText("hi", 1);
        // Deleting two characters before the cursor sends two backspaces (key 67, unicode 8), each
        // as down then up. Deleting three after the cursor sends nothing, so only two downs are
        // counted.
        input.deleteSurroundingText(2, 0);
        input.deleteSurroundingText(0, 3);
        String down = "NativeOnKey down=true key=67 unicode=8", up = "NativeOnKey down=false key=67 unicode=8";
        // Committed text becomes one key-up per character with key -1, where "hi" gives unicode
        // 104 and 105.
        awaitEngine("NativeOnKey down=false key=-1 unicode=104", "NativeOnKey down=false key=-1 unicode=105", down, up, down, up);
        assertEquals(2, engineCalls().stream().filter(c -> c.equals(down)).count());
    }

    @Test
    public void keyboardShownAndDismissedByTheUserReachTheEngine() throws Exception {
        launch(null);
        View root = activity.getWindow().getDecorView();
        int width = root.getWidth(), height = root.getHeight();
        GrumpyActivity.showKeyboard();
        idle();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
        assertTrue(shadowOf(imm).isSoftInputVisible());

        // Laying the root out 800 pixels taller than the visible frame is how the shell detects an
        // open keyboard on the next global layout.
        root.layout(0, 0, width, height + 800); // the visible frame is now 800 short of the root
        activity.getRootLayout().getViewTreeObserver().dispatchOnGlobalLayout();
        root.layout(0, 0, width, height);
        // Back to the original height, the keyboard counts as closed by the user, which reports
        // Hidden.
        activity.getRootLayout().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(List.of("NativeOnKeyboardShown", "NativeOnKeyboardHidden"), keyboardCalls());

        // hidden by the engine's own call: no hidden report
        GrumpyActivity.showKeyboard();
        idle();
        root.layout(0, 0, width, height + 800);
        activity.getRootLayout().getViewTreeObserver().dispatchOnGlobalLayout();
        // The engine's own hide request comes before the layout change, so the later return to
        // full height reports no Hidden.
        GrumpyActivity.hideKeyboard();
        idle();
        assertFalse(shadowOf(imm).isSoftInputVisible());
        root.layout(0, 0, width, height);
        activity.getRootLayout().getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(List.of("NativeOnKeyboardShown", "NativeOnKeyboardHidden", "NativeOnKeyboardShown"), keyboardCalls());
    }

    private List<String> keyboardCalls() throws Exception {
        List<String> calls = new ArrayList<String>(engineCalls());
        // Keeps only keyboard calls, so the exact list compare ignores other engine traffic.
        calls.removeIf(c -> !c.startsWith("NativeOnKeyboard"));
        return calls;
    }

    @Test
    public void permissionsAlreadyGrantedSucceedAtOnce() throws Exception {
        launch(null);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // Permissions are passed as one string separated by semicolons, followed by the rationale
        // text and the button label.
        GrumpyActivity.requestPermissions(Manifest.permission.CAMERA + ";" + Manifest.permission.RECORD_AUDIO, "why", "OK");
        awaitEngine("NativeOnRequestPermissionsResult success=true");
    }

    @Test
    public void permissionsGoThroughTheSystemRequestAndAnyDenialFails() throws Exception {
        launch(null);
        String[] both = { Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO };
        GrumpyActivity.requestPermissions(both[0] + ";" + both[1], "why", "OK");
        idle();
        assertEquals(List.of(both), List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // Result code 100 matches the request. Any denied permission fails the request.
        activity.onRequestPermissionsResult(100, both, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED });
        // An empty result array, as when the request is cancelled, also fails.
        activity.onRequestPermissionsResult(100, both, new int[0]);
        // A result with another request code is ignored, which is why only three results are
        // counted.
        activity.onRequestPermissionsResult(7, both, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        activity.onRequestPermissionsResult(100, both, new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        awaitEngine("NativeOnRequestPermissionsResult success=false", "NativeOnRequestPermissionsResult success=false",
                "NativeOnRequestPermissionsResult success=true");
        assertEquals(3, engineCalls().stream().filter(c -> c.startsWith("NativeOnRequestPermissionsResult")).count());
    }

    @Test
    public void permissionRationaleIsShownBeforeTheSystemRequest() throws Exception {
        launch(null);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        GrumpyActivity.requestPermissions(Manifest.permission.CAMERA, "the camera takes photos", "Go on");
        idle();
        // With a rationale required, the system request waits for the dialog. The button shows the
        // third argument.
        assertEquals(null, shadowOf(activity).getLastRequestedPermission());
        assertEquals("Go on", latestDialog().getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        clickDialogButton(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void audioTrackPlaysStopsAndNotifiesTheEngine() throws Exception {
        launch(null);
        GrumpyAudioTrack sound = GrumpyActivity.createAudioTrack();
        // Sample rate 44100 and a 4000-byte buffer. The uploaded 2000 bytes are half of that.
        sound.initialize(44100, 4000, true, true, false);
        sound.uploadSampleData(new byte[2000]); // the host plays what is written at once: half of it
        sound.setVolume(0.5f, 0.5f);
        sound.play(true);
        assertTrue(sound.isPlaying());
        sound.pause();
        assertFalse(sound.isPlaying());
        sound.resume();
        assertTrue(sound.isPlaying());
        sound.stop();
        assertFalse(sound.isPlaying());

        sound.play(false);
        // The tag given here is the one the engine receives with each periodic notification.
        sound.enablePeriodicNotification(100, "music");
        AudioTrack track = (AudioTrack) field(sound, "m_audioTrack");
        // what the platform's native side does for each period
        Method post = AudioTrack.class.getDeclaredMethod("postEventFromNative", Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<AudioTrack>(track), 4 /* NATIVE_EVENT_NEW_POS */, 0, 0, null);
        idle();
        assertEquals("NativeOnPeriodicAudioTrackNotification tag=\"music\"", engineCalls().get(engineCalls().size() - 1));

        sound.release();
        assertFalse(sound.isPlaying());
    }

    @Test
    public void mediaPlayerPlaysAssetsAndFilesAndAMissingSourceFails() throws Exception {
        launch(null);
        // Any source is reported as 1000 ms long, so the shadow player can prepare whatever is
        // set.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        GrumpyMediaPlayer music = GrumpyActivity.createMediaPlayer();
        // Missing files and assets return false instead of throwing, and leave nothing playing.
        assertFalse(music.setFileSource(new File(activity.getFilesDir(), "missing.ogg").getPath()));
        assertFalse(music.setAssetSource("missing.ogg"));
        assertFalse(music.isPlaying());

        // splash.jpg works only as an existing asset path, since the shadow player does not decode
        // it.
        assertTrue(music.setAssetSource("splash.jpg"));
        music.play(true);
        MediaPlayer player = (MediaPlayer) field(music, "m_player");
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        music.setVolume(0.2f, 0.3f);
        assertEquals(0.2f, shadowOf(player).getLeftVolume(), 0);
        music.pause();
        assertFalse(player.isPlaying());
        music.resume();
        assertTrue(player.isPlaying());
        music.stop();
        assertFalse(player.isPlaying());

        File file = new File(activity.getFilesDir(), "tune.ogg");
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(new byte[16]);
        }
        assertTrue(music.setFileSource(file.getPath()));
        music.play(false);
        assertTrue(music.isPlaying());
        // Finishing a non-looping track stops it, as the isPlaying check after the completion
        // callback shows.
        shadowOf((MediaPlayer) field(music, "m_player")).invokeCompletionListener();
        assertFalse(music.isPlaying());
        music.release();
        // release() drops the player, so the reference read by reflection is null.
        assertEquals(null, field(music, "m_player"));
    }

    @Test
    public void httpRequestSendsMethodHeadersAndPayloadThenDataAndCompletion() throws Exception {
        launch(null);
        // Port 0 makes the OS choose a free port. The URL below reads the chosen one back.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        final List<String> seen = new ArrayList<String>();
        server.createContext("/scores", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = exchange.getRequestBody()) {
                in.transferTo(body);
            }
            // Records the method, the X-Game header and the body, so the assertion can check all
            // three.
            seen.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Game") + " " + body);
            byte[] reply = "hello".getBytes();
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            // A 201 reply with five bytes and text/plain, which the engine receives as bytes=5,
            // code=201 and the content type.
            exchange.sendResponseHeaders(201, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try {
            GrumpyURLConnection request = GrumpyActivity.createURLConnection();
            request.setTag("scores");
            request.setURL("http://127.0.0.1:" + server.getAddress().getPort() + "/scores");
            request.setMethod("POST");
            request.addHeader("X-Game", "mahjong");
            request.setPayload("level=3".getBytes());
            request.run();
            // The server still records POST with the header. Changes made after run() do not
            // affect the request already sent.
            request.setMethod("PUT"); // the builder is reused for the next request
            request.clearHeaders();
            awaitEngine("NativeOnHttpDataReceived tag=\"scores\" bytes=5",
                    "NativeOnHttpRequestCompleted tag=\"scores\" code=201 type=\"text/plain\"");
            assertEquals(List.of("POST mahjong level=3"), seen);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void httpRequestToAClosedPortReportsAnError() throws Exception {
        launch(null);
        int port;
        // The socket is closed right after its free port is read, so nothing is listening there
        // when the request runs.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        GrumpyURLConnection request = GrumpyActivity.createURLConnection();
        request.setTag("nobody");
        request.setURL("http://127.0.0.1:" + port + "/");
        request.run();
        awaitEngine("NativeOnHttpRequestError tag=\"nobody\"");
    }

    @Test
    public void browserOpensAViewIntentOrTheInternalBrowser() throws Exception {
        launch(null);
        // With false the URL goes to an ACTION_VIEW intent. With true it opens the in-app
        // WebBrowserActivity.
        GrumpyActivity.launchExternalBrowser("https://example.com/help", false);
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/help", view.getDataString());

        GrumpyActivity.launchExternalBrowser("https://example.com/news", true);
        Intent internal = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebBrowserActivity.class.getName(), internal.getComponent().getClassName());
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class, internal).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://example.com/news", shadowOf((WebView) layout.getChildAt(0)).getLastLoadedUrl());
        assertFalse(browser.isFinishing());
    }

    @Test
    public void browserWithoutAUrlFinishes() {
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class).create().get();
        // Without a URL in its intent, the browser activity finishes during onCreate.
        assertTrue(browser.isFinishing());
    }

    @Test
    public void timezoneNameIsTheLocalOne() {
        // The default TimeZone is shared by the whole JVM, so it is restored in finally to keep
        // other tests unaffected.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
            assertEquals("Asia/Tokyo", GrumpyActivity.getLocalTimezoneName());
        } finally {
            TimeZone.setDefault(saved);
        }
    }
}
