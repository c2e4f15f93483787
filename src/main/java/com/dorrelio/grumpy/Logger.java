/*
 * Declares the logging levels a logger must handle, each taking a message, a throwable, or both
 * with a tag. Log, as shown, forwards only its verbose, debug and error calls to the current
 * logger.
 */
package com.dorrelio.grumpy;

/**
 * Receives every logging call made through Log; GrumpyLogger is the default.
 */
public interface Logger
{
    void i( String tag, String message );
    void i( String tag, String message, Throwable t );
    void v( String tag, String message );
    void v( String tag, String message, Throwable t );
    void w( String tag, String message );
    void w( String tag, Throwable t );
    void w( String tag, String message, Throwable t );
    void d( String tag, String message );
    void d( String tag, String message, Throwable t );
    void e( String tag, String message );
    void e( String tag, String message, Throwable t );
    void wtf( String tag, String message );
    void wtf( String tag, Throwable t );
    void wtf( String tag, String message, Throwable t );
}
