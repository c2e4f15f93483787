/*
 * Shows a full-window WebView for the URL given in the launching intent's "url" extra. JavaScript
 * is enabled, console messages go to the debug log and followed links load in the same view.
 * Without a URL the activity logs an error and finishes at once. The WebView is destroyed when the
 * activity is.
 */
package com.dorrelio.grumpy;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

public class WebBrowserActivity extends AppCompatActivity
{
    public static String TAG = "Grumpy";

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        String url = null;
        try
        {
            // Missing extras throw here, and any failure leaves url null.
            url = getIntent().getExtras().getString( "url" );
        }
        catch( Throwable e )
        {
        }

        if( url != null )
        {
            // requestFeature must come before any content is added to the window.
            getWindow().requestFeature( Window.FEATURE_NO_TITLE );

            Log.d( TAG, "launch WebBrowserActivity with url: " + url );
            m_webView = new WebView( this );
            m_webView.getSettings().setJavaScriptEnabled(true);
            m_webView.setWebChromeClient( new WebChromeClient()
            {
                @Override
                public boolean onConsoleMessage( ConsoleMessage msg )
                {
                    Log.d( TAG, "javascript: " + msg.message() );
                    // Returning false also lets the default console handling run.
                    return false;
                }
            } );

            m_webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading( WebView view, String url )
                {
                    // keep navigation inside this WebView
                    view.loadUrl( url );
                    return true;
                }
            } );

            m_webView.loadUrl( url );

            RelativeLayout layout = new RelativeLayout( this );
            RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT );
            layout.setLayoutParams( layout_params );

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.MATCH_PARENT,
                                                                                  RelativeLayout.LayoutParams.MATCH_PARENT );
            layout.addView( m_webView, params );

            // The outer layout and the WebView both match the parent, so the page fills the
            // window.
            addContentView( layout, layout_params );
        }
        else
        {
            Log.e( TAG, "url is missing from extras" );
            finish();
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        // Null when the activity finished early for lack of a URL.
        if( m_webView != null )
            m_webView.destroy();
        m_webView = null;
    }

    private WebView m_webView = null;
}
