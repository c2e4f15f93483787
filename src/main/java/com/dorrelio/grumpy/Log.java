package com.dorrelio.grumpy;

/**
 * Static logging facade; each call is handed to the current Logger, GrumpyLogger unless another
 * is set.
 */
public class Log
{
    private static Logger m_logger = new GrumpyLogger();

    public static void setLogger( Logger logger )
    {
        m_logger = logger;
    }

    public static void v( String tag, String message )
    {
        m_logger.v( tag, message );
    }

    public static void v( String tag, String message, Throwable t )
    {
        m_logger.v( tag, message, t );
    }

    public static void d( String tag, String message )
    {
        m_logger.d( tag, message );
    }

    public static void e( String tag, String message )
    {
        m_logger.e( tag, message );
    }

    public static void e( String tag, String message, Throwable t )
    {
        m_logger.e( tag, message, t );
    }
}
