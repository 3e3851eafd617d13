package media.ph.com.xwebview.xwebview;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/*
 * Stand-in for the xwebview library's BrowserActivity (not served here): shows the page of the "url" extra.
 */
public class BrowserActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));
    }
}
