/*
 * Shows a help page in a WebView, whose address is built from device, locale and app details.
 * onCreate turns on the window's indeterminate progress indicator and loads the help address, and
 * the inner WebViewClient hides the indicator when a page finishes. On resume, and when the home
 * button is tapped, the user is sent to MainActivity; on resume this happens only if no account is
 * signed in. getUrl is static, so other screens can build the same help or license address. The
 * back key steps through the WebView's history before it leaves the activity.
 */
package com.motorola.ptt;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.MenuItem;
import com.motorola.ptt.accounts.AccountHelper;
import com.motorola.ptt.frameworks.logger.OLog;

import java.util.Locale;

public class HelpActivity extends SherlockActivity {
    WebView mHelpWebView;
    public static enum UrlType { HELP, EULA };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /* enable progress bar */
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The progress feature requested just above has to come before this call, because Android
        // throws if window features are requested after content has been set.
        setContentView(R.layout.help_dialog);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // The spinner stays visible until myWebViewClient.onPageFinished turns it off.
        setSupportProgressBarIndeterminateVisibility(true);

        mHelpWebView = (WebView) findViewById(R.id.help);

        /* enable Javascript */
        mHelpWebView.getSettings().setJavaScriptEnabled(true);

        // The client's shouldOverrideUrlLoading returns false, so followed links load inside this
        // WebView.
        mHelpWebView.setWebViewClient(new myWebViewClient());
        mHelpWebView.loadUrl(getUrl(this, UrlType.HELP));
    }

    @Override
    public void onResume() {
        super.onResume();

        /* check if user haven't logged out */
        Account account = AccountHelper.getCurrentAccount(this);
        // This check runs on every resume, not only at creation, so returning here after signing
        // out elsewhere leads back to MainActivity.
        if (account == null) {
            /* go back to login screen */
            Intent intent = new Intent(this, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);

            /* finish this activity */
            this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case android.R.id.home:
            /* Respond with starting new main activity */
            Intent intent = new Intent(this, MainActivity.class);
            this.startActivity(intent);
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }

    public static String getUrl (Context context, UrlType type){

        // A non-empty override resource replaces the generated address, but only for EULA
        // requests. HELP always gets the generated address.
        String url = context.getResources().getString(R.string.ccr_eula_url_override);

        // For example, HELP with any override, or EULA with an empty override, both enter this
        // branch. EULA with a non-empty override returns that text untouched.
        if(type != UrlType.EULA || url.isEmpty()){

        String m = Build.MODEL;
        String product = Build.PRODUCT;
        String firmwareVersion = Build.VERSION.RELEASE;
        Locale locale = Locale.getDefault();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        String packageName = "";
        String appVersion = "";
        // A failed lookup leaves packageName or appVersion empty, so the query just carries an
        // empty value such as "client=&".
        try {
            packageName = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).packageName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        try {
            appVersion = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }


        StringBuilder builder = new StringBuilder();
        // Values are appended as they are. The hl pair joins language and country with a hyphen,
        // so locale en_US gives "hl=en-US" and an empty country gives "hl=en-".
        builder.append("https://www.help.example/hc/help.aspx?")
                .append("m=").append(m)
                .append("&os=").append(firmwareVersion)
                .append("&hl=").append(lang).append("-").append(country)
                .append("&product=").append(product)
                .append("&client=").append(packageName)
                .append("&app-version=").append(appVersion);

        // Only EULA adds the topic parameter. A HELP address ends at app-version.
        if(type == UrlType.EULA){
            builder.append("&topic=").append("EULA");
        }

        url = builder.toString();

        OLog.v("HelpActivity", "getUrl, url = " + url);
        }

        return url;
    }

    @Override
    public void onBackPressed() {
        // Back walks through pages visited inside the WebView before it closes the activity.
        if (mHelpWebView.canGoBack()) {
            mHelpWebView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    // Set WebViewClient to show loading progress bar
    private class myWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load the url itself.
            return false;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // This runs after every finished load, including later link navigations, but the
            // spinner is only switched on in onCreate.
            setSupportProgressBarIndeterminateVisibility(false);
        }
    }

}
