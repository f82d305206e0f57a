/*
 * Opens the URL given to openUrl in a WebView with JavaScript on. The progress view is hidden once
 * a page finishes loading, and each page title is copied into the toolbar. Back steps through the
 * page history before leaving, while Up leaves at once.
 */
package net.obretro.application.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import kz.mobikino.app.R;

/**
 * Shows a web page inside the app; links open in the same view (a WebViewClient is set) and the
 * toolbar title follows the page title.
 */
public class WebViewActivity extends ToolbarActivity {

    private static final String EXTRA_URL = "url";

    private WebView mBrowser;
    private View mProgress;

    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        mBrowser = (WebView) findViewById(R.id.browser);
        mProgress = findViewById(R.id.progress);

        mBrowser.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps links in this view. The progress view is hidden after the
        // first finished page and is not shown again for later pages.
        mBrowser.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                mProgress.setVisibility(View.GONE);
            }
        });
        mBrowser.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                setTitle(title);
            }
        });

        mBrowser.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the screen only from the first page.
        if (mBrowser.canGoBack()) {
            mBrowser.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes at once, instead of calling onBackPressed as ToolbarActivity does, which
        // here would only go back one page.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, so its resources are released together
        // with the activity.
        mBrowser.destroy();
        super.onDestroy();
    }
}
