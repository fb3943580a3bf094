/*
 * Shows the rules text from the rules_body string resource as HTML in a WebView, laid out in a
 * single column so the text wraps to the screen width.
 */
package ru.lanvera.lanvera;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;

/**
 * Показ текста правил из строкового ресурса
 */
public class CardRulesActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rules);

        WebView wv = (WebView) findViewById(R.id.rulesContent);
        WebSettings ws = wv.getSettings();
        ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        // A null MIME type makes WebView treat the string as text/html; base and history URLs are
        // left empty.
        wv.loadDataWithBaseURL(null, getString(R.string.rules_body), null, "utf-8", null);
    }

}
