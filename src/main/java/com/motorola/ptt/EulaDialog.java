/*
 * Builds the legal dialog: a WebView loads the EULA address from HelpActivity.getUrl while a
 * progress bar shows, and the private WebViewClient hides the bar once the page finishes.
 */
package com.motorola.ptt;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

public class EulaDialog {

    Context mContext;
    /**
     * Set in create and read by the WebViewClient, so create must run before the page can finish
     * loading.
     */
    ProgressBar mProgressBar;
    
    public EulaDialog(Context context) {
        mContext = context;
    }

    public AlertDialog create() {

        LayoutInflater layoutInflater = LayoutInflater.from(mContext);
        View view = layoutInflater.inflate(R.layout.eula_dialog, null);
        
        mProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        WebView eula = (WebView) view.findViewById(R.id.eula);
        eula.setWebViewClient(new myWebViewClient());
        eula.loadUrl(HelpActivity.getUrl(mContext, HelpActivity.UrlType.EULA));
        
        return new AlertDialog.Builder(mContext)
                      .setIcon(R.drawable.ccr_ic_launcher_mlink)
                      .setTitle(R.string.menu_legal)
                      .setView(view)
                      .setPositiveButton(R.string.ok_label, null)
                      .setView(view)
                      .create();
    }

    private class myWebViewClient extends WebViewClient {

        @Override
        public void onPageFinished(WebView view, String url) {
            mProgressBar.setVisibility(View.GONE);
            super.onPageFinished(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load links itself instead of passing them to
            // another app.
            return false;
        }
    }    
}
