/*
 * A WebView with a thin progress bar added as a child at the top. A chrome client updates the bar
 * as pages load and hides it when loading completes. A view client keeps http and https navigation
 * inside the view and refuses other schemes. JavaScript is enabled and the cache is preferred over
 * the network. onBack steps back in page history and returns whether it did, so a caller can use
 * its own back handling when it returns false.
 */
package com.bellenor.zhuan.wenzi.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.net.http.SslError;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;

import com.bellenor.zhuan.wenzi.R;

import com.qmuiteam.qmui.util.QMUIDisplayHelper;

public class ProgressWebView extends WebView {

    private final Context context;
    private ProgressView progressView;

    public ProgressWebView(Context context) {
        this(context, null);
    }

    public ProgressWebView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }

    private void init() {
        progressView = new ProgressView(context);
        // Full width and 2 dp tall.
        progressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, QMUIDisplayHelper.dp2px(context, 2)));

        progressView.setColor(ContextCompat.getColor(context, R.color.webProgress));
        // Starts at 10 percent so the bar is visible before the first progress callback.
        progressView.setProgress(10);
        addView(progressView);

        initWebSettings();
        setWebChromeClient(new MyWebChromeClient());
        setWebViewClient(new MyWebViewClient());
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void initWebSettings() {
        WebSettings wSet = getSettings();

        wSet.setJavaScriptEnabled(true);
        // Cached resources are used even when expired, and the network is used only when nothing
        // is cached.
        wSet.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }

    public boolean onBack() {
        if (canGoBack()) {
            goBack();
            return true;
        }
        return false;
    }

    private class MyWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            System.out.println("onProgressChanged: " + newProgress);
            // At 100 the bar is hidden, and any lower value shows it again, so it reappears for
            // the next page load.
            if (newProgress == 100) {
                progressView.setVisibility(GONE);
            } else {
                progressView.setVisibility(VISIBLE);
                progressView.setProgress(newProgress);
            }
            super.onProgressChanged(view, newProgress);
        }
    }

    private static class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            System.out.println(url);
            String scheme = Uri.parse(url).getScheme();
            // Any other scheme returns true, so the WebView does not load it.
            if (scheme.equals("http") || scheme.equals("https")) {
                view.loadUrl(url);
                return false;
            } else {
                return true;
            }
        }

        @Override
        public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            // Every certificate error cancels the load, and no option to proceed is offered.
            sslErrorHandler.cancel();
        }
    }

}
