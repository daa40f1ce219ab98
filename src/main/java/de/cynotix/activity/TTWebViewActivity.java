package de.cynotix.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows the page of a "webview" action in a WebView. The extra "uri" already carries the session
 * token in its query; the optional extra "session" is also sent as the X-Session-Token header, as
 * the sync calls do.
 */
public class TTWebViewActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links stay in this view instead of opening a browser.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        Bundle extras = getIntent().getExtras();
        Map<String, String> headers = new HashMap<String, String>();
        if (extras.getString("session") != null) {
            headers.put("X-Session-Token", extras.getString("session"));
        }
        webView.loadUrl(extras.getString("uri"), headers);
    }
}
