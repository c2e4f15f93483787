/*
 * Shows OpenGL ES 2 content and feeds input to native code, all on the GL render thread. Touch,
 * key and soft-keyboard calls arrive on the UI thread and are forwarded through queueEvent, so the
 * native side always sees them on the thread that draws. The renderer sets up native code once,
 * with display size and storage paths, then reports each surface creation and size change and
 * draws every frame. After each frame it runs the runnables that queueUserEvent collected from any
 * thread; that list is shared and guarded by the view's own monitor.
 */
package com.dorrelio.grumpy;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.io.File;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class GrumpyGLView extends GLSurfaceView
{
    private static final String TAG = "GrumpyGLView";

    public GrumpyGLView( GrumpyActivity activity )
    {
        super( activity );

        m_activity = activity;
        // GLSurfaceView accepts the context version and config chooser only before setRenderer, so
        // this order is required. The config asks for 8-bit red, green and blue, no alpha, a
        // 16-bit depth buffer and a 1-bit stencil.
        setEGLContextClientVersion( 2 );
        setEGLConfigChooser( 8, 8, 8, 0, 16, 1 );
        setPreserveEGLContextOnPause( true );
        m_renderer = new GrumpyGLRenderer();
        setRenderer( m_renderer );
        // Being focusable, also in touch mode, lets key events and the soft keyboard's input
        // connection reach this view.
        setFocusable( true );
        setFocusableInTouchMode(true);
        requestFocus();
    }

    /**
     * Completes at once: it runs the synchronous variant, which does nothing, and then signals
     * that drawing has finished.
     */
    public void surfaceRedrawNeededAsync( SurfaceHolder holder, Runnable finishDrawing)
    {
      surfaceRedrawNeeded( holder );
      finishDrawing.run();
    }

    public void surfaceRedrawNeeded( SurfaceHolder holder )
    {
    }

    /**
     * Unlike queueEvent, these runnables run only after the next NativeDrawFrame, in the order
     * they were added. The lock is the same one onDrawFrame takes to drain the list.
     */
    public void queueUserEvent( Runnable runnable )
    {
        synchronized (this)
        {
            m_userEventQueue.add( runnable );
        }
    }

    @Override
    public boolean onTouchEvent( MotionEvent motionEvent )
    {
        // Copied because the framework may recycle the original once dispatch returns; the copy is
        // recycled on the render thread after use.
        final MotionEvent event = MotionEvent.obtain( motionEvent );
        queueEvent( new Runnable() {
            public void run()
            {
                // The mask strips the pointer index bits. Only the five base actions map to codes
                // 0 to 4; ACTION_POINTER_DOWN, ACTION_POINTER_UP and any other action become -1
                // and are dropped.
                int action = event.getAction() & MotionEvent.ACTION_MASK;
                switch( action )
                {
                    case MotionEvent.ACTION_DOWN:
                        action = 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        action = 1;
                        break;
                    case MotionEvent.ACTION_UP:
                        action = 2;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        action = 3;
                        break;
                    case MotionEvent.ACTION_OUTSIDE:
                        action = 4;
                        break;
                    default:
                        action = -1;
                }

                if( action != -1 )
                {
                    int numPointers = event.getPointerCount();
                    // Each pointer gets one native call with the same action and the total count;
                    // two fingers moving give two calls, each with action 1 and count 2.
                    for( int i = 0; i < numPointers; i++ )
                        GrumpyNative.NativeOnTouch( action, event.getPointerId( i ),
                                                    numPointers, event.getX( i ), event.getY( i ),
                                                    event.getPressure( i ) );
                }

                event.recycle();
            }
        } );

        // Touches are always consumed, even dropped ones.
        return true;
    }

    @Override
    public boolean onKeyDown( final int keyCode, final KeyEvent event )
    {
        queueEvent( new Runnable() {
            public void run()
            {
                GrumpyNative.NativeOnKey( true, keyCode, event.getUnicodeChar() );
            }
        } );

        // Only Back and the gamepad button range are consumed; other keys return false and still
        // go on to default handling. Every key is forwarded to native code either way.
        return keyCode == KeyEvent.KEYCODE_BACK || ( keyCode >= KeyEvent.KEYCODE_BUTTON_A &&
                                                     keyCode <= KeyEvent.KEYCODE_BUTTON_MODE );
    }

    @Override
    public boolean onKeyUp( final int keyCode, final KeyEvent event )
    {
        queueEvent( new Runnable() {
            public void run()
            {
                GrumpyNative.NativeOnKey( false, keyCode, event.getUnicodeChar() );
            }
        } );

        return keyCode == KeyEvent.KEYCODE_BACK || ( keyCode >= KeyEvent.KEYCODE_BUTTON_A &&
                                                     keyCode <= KeyEvent.KEYCODE_BUTTON_MODE );
    }

    @Override
    public InputConnection onCreateInputConnection( EditorInfo editor_info )
    {
        // Asks for plain text with no selection known, the password variation and no suggestions,
        // and no fullscreen extract editor. Done is the action key.
        editor_info.initialCapsMode = 0;
        editor_info.initialSelStart = editor_info.initialSelEnd = -1;
        editor_info.inputType = android.text.InputType.TYPE_CLASS_TEXT |
                                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD |
                                android.text.InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE |
                                android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        editor_info.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE;

        return onLoadInputConnection();
    }

    /**
     * Hook that lets a subclass supply a different connection.
     */
    protected InputConnection onLoadInputConnection()
    {
        return new TextInputConnection( this );
    }

    private class TextInputConnection extends BaseInputConnection
    {
        public TextInputConnection( GLSurfaceView glSurfaceView )
        {
            // false marks this as not a full editor, so BaseInputConnection keeps only its own
            // dummy editable.
            super( glSurfaceView, false );
        }

        @Override
        public ExtractedText getExtractedText( ExtractedTextRequest request, int flags )
        {
            // Always reports empty text, so the keyboard sees nothing to edit around the cursor.
            ExtractedText ret = new ExtractedText();
            ret.text = "";

            return ret;
        }

        @Override
        public boolean performEditorAction( int actionCode )
        {
            return super.performEditorAction( actionCode );
        }

        @Override
        public boolean commitText( CharSequence text, int newCursorPosition )
        {
            // Each committed character is queued separately as a key-up-only call with key code
            // -1, with no matching press. For example, "ab" gives two calls, 'a' then 'b'.
            int length = text.length();
            for( int i = 0; i < length; i++ )
            {
                final char c = text.charAt( i );
                queueEvent( new Runnable() {
                    public void run()
                    {
                        GrumpyNative.NativeOnKey( false, -1, c );
                    }
                } );
            }

            return false;
        }

        @Override
        public boolean setComposingText( CharSequence text, int newCursorPosition )
        {
            // Composing text is ignored; characters reach native code only once committed.
            return false;
        }

        @Override
        public boolean deleteSurroundingText( int leftLength, int rightLength )
        {
            // Each character deleted to the left sends one Backspace press and release; deletes
            // only to the right send nothing.
            for( int i = 0; i < leftLength; i++ )
            {
                queueEvent( new Runnable()
                {
                    public void run()
                    {
                        GrumpyNative.NativeOnKey( true, KeyEvent.KEYCODE_DEL, 8 );
                        GrumpyNative.NativeOnKey( false, KeyEvent.KEYCODE_DEL, 8 );
                    }
                } );
            }

            // The base class applies the same deletion to its dummy editable.
            return super.deleteSurroundingText( leftLength, rightLength );
        }

        @Override
        public boolean sendKeyEvent( KeyEvent event )
        {
            return super.sendKeyEvent( event );
        }
    }

    /**
     * All three callbacks run on the GL render thread.
     */
    public class GrumpyGLRenderer implements Renderer
    {
        @Override
        public void onSurfaceCreated( GL10 gl, EGLConfig config )
        {
            // onSurfaceCreated runs again whenever the EGL context is recreated. The flag limits
            // NativeInitialize to the first call, while NativeOnSurfaceCreated runs every time.
            if( !m_initialized )
            {
                m_initialized = true;

                // These stay zero if the window manager or display is unavailable.
                float display_size = 0.0f;
                int width_pixels = 0, height_pixels = 0;
                WindowManager window_manager = (WindowManager) m_activity.getSystemService( Context.WINDOW_SERVICE );
                if( window_manager != null )
                {
                    Display display = window_manager.getDefaultDisplay();
                    if( display != null )
                    {
                        DisplayMetrics display_metrics = new DisplayMetrics();
                        // On API 17 and later, real metrics include the system bars; earlier
                        // versions fall back to getMetrics, which leaves them out.
                        if( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1 )
                            display.getRealMetrics( display_metrics );
                        else
                            display.getMetrics( display_metrics );
                        // Diagonal in inches. For example, 1080 by 1920 pixels at 420 dpi on both
                        // axes gives sqrt(2.571² + 4.571²), about 5.25.
                        display_size = (float) Math.sqrt( Math.pow( display_metrics.widthPixels / display_metrics.xdpi, 2 ) +
                                                          Math.pow( display_metrics.heightPixels / display_metrics.ydpi, 2 ) );
                        width_pixels = display_metrics.widthPixels;
                        height_pixels = display_metrics.heightPixels;
                    }
                }

                // The external cache directory is preferred when it exists. Any error there is
                // swallowed, and the internal files directory is used instead. The readable path
                // is always the internal files directory.
                String writable_path = null;
                try
                {
                    File dir = m_activity.getExternalCacheDir();
                    if( dir != null && dir.exists() )
                        writable_path = dir.getAbsolutePath();
                }
                catch( Throwable e )
                {
                }

                if( writable_path == null )
                    writable_path = m_activity.getFilesDir().getAbsolutePath();

                GrumpyNative.NativeInitialize( m_activity.getAssets(),
                                               m_activity.getFilesDir().getAbsolutePath(), writable_path,
                                               width_pixels, height_pixels, display_size );
            }

            GrumpyNative.NativeOnSurfaceCreated();
        }

        @Override
        public void onDrawFrame( GL10 gl )
        {
            // Runnables are drained after drawing, so one queued during this frame waits for the
            // next.
            GrumpyNative.NativeDrawFrame();

            ArrayList<Runnable> user_event_queue = null;
            synchronized( GrumpyGLView.this )
            {
                // Snapshot then clear under the lock, and run outside it. Runnables can then call
                // queueUserEvent without blocking, and what they add runs next frame.
                user_event_queue = ( ArrayList<Runnable> ) m_userEventQueue.clone();
                m_userEventQueue.clear();
            }

            if( user_event_queue != null )
            {
                for( Runnable queued_event : user_event_queue )
                    queued_event.run();
            }
        }

        @Override
        public void onSurfaceChanged( GL10 gl, int width, int height )
        {
            GrumpyNative.NativeOnSurfaceChanged( width, height );
        }

        private boolean m_initialized;
    };

    private GrumpyActivity m_activity;
    private GrumpyGLRenderer m_renderer;
    /**
     * Guarded by GrumpyGLView.this; written by queueUserEvent and drained by onDrawFrame.
     */
    private ArrayList<Runnable> m_userEventQueue = new ArrayList<Runnable>();
}
