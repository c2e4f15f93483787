/*
 * Implements the Logger interface by passing every call unchanged to the android.util.Log method
 * with the same level and arguments. Tag and message strings reach the system log as given, and
 * throwables are logged with their stack traces.
 */
package com.dorrelio.grumpy;

public class GrumpyLogger implements Logger
{
       public void i( String tag, String message )
       {
           android.util.Log.i( tag, message );
       }
       public void i( String tag, String message, Throwable t )
       {
           android.util.Log.i( tag, message, t );
       }
       public void v( String tag, String message )
       {
           android.util.Log.v( tag, message );
       }
       public void v( String tag, String message, Throwable t )
       {
           android.util.Log.v( tag, message, t );
       }
       public void w( String tag, String message )
       {
           android.util.Log.w( tag, message );
       }
       /**
        * Only w and wtf have a tag-and-throwable form, as android.util.Log offers it only for
        * those two levels.
        */
       public void w( String tag, Throwable t )
       {
           android.util.Log.w( tag, t );
       }
       public void w( String tag, String message, Throwable t )
       {
           android.util.Log.w( tag, message, t );
       }
       public void d( String tag, String message )
       {
           android.util.Log.d( tag, message );
       }
       public void d( String tag, String message, Throwable t )
       {
           android.util.Log.d( tag, message, t );
       }
       public void e( String tag, String message )
       {
           android.util.Log.e( tag, message );
       }
       public void e( String tag, String message, Throwable t )
       {
           android.util.Log.e( tag, message, t );
       }
       /**
        * android.util.Log.wtf reports a condition that should never happen; depending on system
        * settings it may end the process.
        */
       public void wtf( String tag, String message )
       {
           android.util.Log.wtf( tag, message );
       }
       public void wtf( String tag, Throwable t )
       {
           android.util.Log.wtf( tag, t );
       }
       public void wtf( String tag, String message, Throwable t )
       {
           android.util.Log.wtf( tag, message, t );
       }
}
