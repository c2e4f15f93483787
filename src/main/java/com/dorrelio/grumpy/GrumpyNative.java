/*
 * Declares the native entry points that Java code calls into. The static block loads "native-lib"
 * when the class is first used, before any method can run. These cover the app and surface
 * lifecycle, drawing, touch and key input, keyboard visibility, audio notifications, user events,
 * HTTP results and permission results.
 */
package com.dorrelio.grumpy;

import android.content.res.AssetManager;

public class GrumpyNative
{
    static
    {
        System.loadLibrary( "native-lib" );
    }

    public static native void NativeInitialize( AssetManager asset_manager,
                                                String readable_path, String writeable_path,
                                                int display_width, int display_height,
                                                float display_size );

    public static native void NativeOnSurfaceCreated();
    public static native void NativeOnSurfaceChanged( int width, int height );
    public static native void NativeOnResume();
    public static native void NativeOnPause();
    public static native void NativeDrawFrame();

    /**
     * GrumpyGLView sends action codes 0 to 4 for down, move, up, cancel and outside, with one call
     * per pointer.
     */
    public static native void NativeOnTouch( int action, int pointer_id, int pointer_count,
                                             float x, float y, float pressure );
    /**
     * For committed keyboard text, key_code is -1 and down is false.
     */
    public static native void NativeOnKey( boolean down, int key_code, int unicode_value );
    public static native void NativeOnKeyboardShown();
    public static native void NativeOnKeyboardHidden();

    public static native void NativeOnPeriodicAudioTrackNotification( String tag );

    public static native void NativeOnUserEvent( String type, String string_arg );

    public static native void NativeOnHttpDataReceived( String tag, byte[] data );
    public static native void NativeOnHttpRequestError( String tag );
    public static native void NativeOnHttpRequestCompleted( String tag, int response_code, String content_type );
    public static native void NativeOnRequestPermissionsResult( boolean success );
}
