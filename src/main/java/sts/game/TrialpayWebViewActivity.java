/*
 * A full-screen WebView screen that loads the URL given as the data of the launching intent. Links
 * that start with "tpbowhttp" lose their first five characters and are opened by another app
 * through ACTION_VIEW, while every other link loads in this WebView. The back key steps through
 * the WebView's history before falling back to the activity's default handling.
 */
package sts.game;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TrialpayWebViewActivity extends Activity	
{
    private WebView m_offerWallWebView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_offerWallWebView  = new WebView( TrialpayWebViewActivity.this );
        setContentView( m_offerWallWebView );
        m_offerWallWebView.getSettings().setJavaScriptEnabled(true);
        m_offerWallWebView.getSettings().setUseWideViewPort(true);
        m_offerWallWebView.getSettings().setLoadWithOverviewMode(true);

        Intent launchIntent = getIntent();
        m_offerWallWebView.loadUrl( launchIntent.getDataString() );
        // The client intercepts every link followed after the first load, so no navigation leaves
        // the WebView on its own.
        m_offerWallWebView.setWebViewClient( new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading( WebView view, String url )
            {
                if (url.startsWith( "tpbowhttp" ) == true)
                {
                    Intent actionIntent = new Intent( Intent.ACTION_VIEW, Uri.parse( url.substring(5) ) );
                    TrialpayWebViewActivity.this.startActivity( actionIntent );
                }
                else
                {
                    view.loadUrl( url );
                }
                // Returning true tells the WebView the URL was handled in both branches.
                return true;
            }
        }
        );
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Only the back key is handled here, while the WebView is visible. Other keys go to the
        // default handling.
        if( ( keyCode == KeyEvent.KEYCODE_BACK ) && ( m_offerWallWebView.getVisibility() == View.VISIBLE ) )
        {
            goBack( keyCode, event );
            return true;
        }
        else
        {
            return super.onKeyDown( keyCode, event );
        }
    }

    //Go back in the WebView history if possible, otherwise let the activity handle the key
    private void goBack( int keyCode, KeyEvent event )
    {
        if( m_offerWallWebView.canGoBack() )
        {
            m_offerWallWebView.goBack();
        }
        else
        {
            // With no page left in history, the key is passed to the Activity's own onKeyDown for
            // its default back handling.
            super.onKeyDown( keyCode, event );
        }
    }
}
