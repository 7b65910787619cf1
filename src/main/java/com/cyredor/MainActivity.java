/*
 * Opens a web page under a toolbar title, both carried as intent extras: openActivity writes them
 * into the intent that starts this screen, and onCreate reads them back once the DorfakActivity
 * setup and the layout are in place.
 */
package com.cyredor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galdatro.DorfakActivity;

/**
 * Shows the site in a web view under a toolbar with the given title.
 */
public class MainActivity extends DorfakActivity {
    /**
     * openActivity writes these keys and onCreate reads them; DorfakActivityTest also passes the
     * literal "EXTRA_URL", so renaming the key breaks that test.
     */
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    /**
     * Starts this screen from context; it uses nothing of the instance that it is called on.
     */
    public void openActivity(Context context, String url, String title) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // initToolbar runs after setContentView because it is given a toolbar id from
        // activity_main; when there is no title extra, it receives null.
        initToolbar(getIntent().getStringExtra(EXTRA_TITLE), R.id.toolbar);

        WebView webView = findViewById(R.id.webView);
        // The tests check that this is on.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside the app rather than in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
