/*
 * Loads one page of the project site into a WebView; any cabtype other than "courses", null
 * included, gets the donate page.
 */
package org.brarorio.svidetel.WebView;

import android.os.Bundle;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import org.brarorio.svidetel.R;

/** Shows the project's web page named by the extra "cabtype": "donate" or "courses". */
public class WebViewActivity extends AppCompatActivity {
    /**
     * Ends in a slash, so the page name is appended directly, for example siteurl + "donate".
     */
    private static final String siteurl = "https://rescue-app.example/";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        String cabtype = getIntent().getStringExtra("cabtype");
        ((WebView) findViewById(R.id.webView)).loadUrl(siteurl + ("courses".equals(cabtype) ? "courses" : "donate"));
    }
}
