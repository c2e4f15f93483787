/*
 * Describes one HTTP request through setters and starts it with run. run takes a snapshot of the
 * settings and performs the request on a new thread. Results go through the view's queueEvent, so
 * native callbacks arrive on the render thread in order: zero or more data packets, then a
 * completion or an error for the same tag. Each run is independent, so the object can be changed
 * and run again while a request is still in progress.
 */
package com.dorrelio.grumpy;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class GrumpyURLConnection
{
    public GrumpyURLConnection( GrumpyGLView gl_view )
    {
        m_glView = gl_view;
    }

    public void setTag( String tag )
    {
        m_tag = tag;
    }

    public void setURL( String url )
    {
        m_url = url;
    }

    public void setMethod( String method )
    {
        m_method = method;
    }

    public void setUseCaches( boolean use_caches )
    {
        m_useCaches = use_caches;
    }

    public void clearHeaders()
    {
        m_headers.clear();
    }

    public void addHeader( String header, String value )
    {
        // A repeated name replaces the earlier value. HashMap keys are case-sensitive, so names
        // that differ only in case are kept as separate entries.
        m_headers.put( header, value );
    }

    /**
     * null means no request body. The array is kept by reference and written later on the request
     * thread.
     */
    public void setPayload( byte[] data )
    {
        m_payload = data;
    }

    public void run()
    {
        // Copied so later setter calls cannot change a request already started.
        final String tag = m_tag;
        final String url = m_url;
        final String method = m_method;
        final Map<String, String> headers = new HashMap<String, String>( m_headers );
        final boolean useCaches = m_useCaches;
        final byte[] payload = m_payload;

        new Thread()
        {
            public void run()
            {
                try
                {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    // Connecting and each read have a 15-second limit; a timeout throws and ends
                    // in the error callback.
                    connection.setConnectTimeout( 15000 );
                    connection.setReadTimeout( 15000 );
                    connection.setUseCaches( useCaches );
                    connection.setRequestMethod( method );
                    connection.setRequestProperty( "User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:7.0.1) Gecko/20100101 Firefox/7.0.1" );

                    // Set after the built-in User-Agent, so a caller's User-Agent header replaces
                    // it.
                    for( Map.Entry<String, String> entry : headers.entrySet() )
                        connection.setRequestProperty( entry.getKey(), entry.getValue() );

                    if( payload != null )
                        connection.setDoOutput( true );

                    connection.setDoInput( true );
                    connection.connect();

                    // The body is written after connect; closing the buffer flushes it to the
                    // connection.
                    if( payload != null )
                    {
                        OutputStream outputStream = connection.getOutputStream();
                        BufferedOutputStream outputBuffer = new BufferedOutputStream( outputStream );
                        outputBuffer.write( payload );

                        outputBuffer.close();
                    }

                    // For status codes of 400 and above, HttpURLConnection throws here, so those
                    // responses reach the error callback without a code.
                    InputStream inputStream = connection.getInputStream();
                    final byte[] buffer = new byte[ 1024 ];

                    String content_type = connection.getContentType();

                    try
                    {
                        for( ;; )
                        {
                            final int read = inputStream.read( buffer );
                            if( read == -1 )
                                break;

                            // Copied because the buffer is reused before the queued runnable runs.
                            // Packet sizes follow what each read returns, with 1024 bytes at most,
                            // so a 2500-byte body takes at least three packets.
                            final byte[] packet = Arrays.copyOfRange(buffer, 0, read);
                            m_glView.queueEvent( new Runnable()
                            {
                                public void run()
                                {
                                    GrumpyNative.NativeOnHttpDataReceived( tag, packet );
                                }
                            } );
                        }
                    }
                    finally
                    {
                        inputStream.close();
                    }

                    // The response code is read only after the whole body has been delivered.
                    final int response_code = connection.getResponseCode();
                    connection.disconnect();
                    m_glView.queueEvent( new Runnable()
                    {
                        public void run()
                        {
                            GrumpyNative.NativeOnHttpRequestCompleted( tag, response_code, content_type );
                        }
                    } );
                }
                catch( Throwable e )
                {
                    android.util.Log.e( TAG, "error running http request: " + e.toString() );
                    m_glView.queueEvent( new Runnable()
                    {
                        public void run()
                        {
                            GrumpyNative.NativeOnHttpRequestError( tag );
                        }
                    } );
                }
            }
        }.start();
    }

    private static final String TAG = "GrumpyURLConnection";

    private GrumpyGLView m_glView;
    /**
     * Defaults: GET, caches enabled, empty tag and URL, no headers and no body.
     */
    private String m_tag = "";
    private String m_url = "";
    private String m_method = "GET";
    private boolean m_useCaches = true;
    private Map<String, String> m_headers = new HashMap<String, String>();
    private byte[] m_payload = null;
}
