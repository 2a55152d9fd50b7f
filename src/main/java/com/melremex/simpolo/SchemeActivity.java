/*
 * Loads into a full-screen WebView the document at the URL that login stored under the preference
 * key in urlPref. Subclasses change title and urlPref in their constructor, which runs before
 * onCreate reads them.
 */
package com.melremex.simpolo;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Shows the scheme document at the URL that login stored. */
public class SchemeActivity extends BaseAppCompactActivity {

    String title = "Scheme", urlPref = "pref_schema";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        setUpActionBar(title);
        webView.loadUrl(getPref(urlPref, ""));
    }
}
