/*
 * A WebView that overlays a spinner while a page loads and reports the load outcome to an
 * OnLoadError listener. The chrome client hides the spinner at 100% progress and judges the page
 * by its title. The view client clears loadError when a page starts, sets it on main-frame
 * failures, and reports an error when a page finishes with the flag set. Success is reported only
 * from the title check.
 */
package com.lorritor.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

public class ProgressWebView extends WebView {


    private ProgressBar progressbar;

    private OnLoadError onLoadError;

    private boolean loadError;


    public ProgressWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In a layout editor preview the constructor stops here, leaving progressbar null and no
        // clients set.
        if (isInEditMode()) {
            return;
        }
        progressbar = new ProgressBar(context, null,
                android.R.attr.progressBarStyle);
        AbsoluteLayout.LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT, 0, 0);
        progressbar.setLayoutParams(params);
        addView(progressbar);
        // This is the nested WebChromeClient below, not the platform class, so the anonymous
        // subclass keeps its spinner hiding.
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                if (onLoadError != null) {
                    // 标题含 error 或不是用户协议页面时视为加载失败
                    if (!TextUtils.isEmpty(title)
                            && (title.toLowerCase().contains("error")
                            || !title.contains("用户协议"))) {
                        loadError = true;
                        onLoadError.onLoadError();
                    } else {
                        loadError = false;
                        onLoadError.onLoadSuccess();
                    }
                }
            }
        });
        setWebViewClient(new CustWebViewClient());
        WebSettings webSettings = getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);

    }


    public void setOnLoadError(OnLoadError onLoadError) {
        this.onLoadError = onLoadError;
    }

    class CustWebViewClient extends WebViewClient {

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // This also fires for failed subresources; only the page itself failing counts.
            if (request.isForMainFrame()) {
                loadError = true;
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            // Covers an HTTP error status for the page document itself; as in onReceivedError,
            // subresource failures are ignored.
            if (request.isForMainFrame()) {
                loadError = true;
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Cleared at each start so that a failure on a previous page does not carry over.
            loadError = false;
            progressbar.setVisibility(VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // Only errors are reported here; a clean finish calls nothing and leaves success to
            // onReceivedTitle.
            if (loadError && onLoadError != null) {
                onLoadError.onLoadError();
            }
        }
    }

    public interface OnLoadError {
        void onLoadError();

        void onLoadSuccess();
    }

    public class WebChromeClient extends android.webkit.WebChromeClient {

        @Override
        public void onProgressChanged(WebView view, int newProgress) {

            // The bar is hidden here, and shown again when the next page starts.
            if (newProgress == 100) {
                progressbar.setVisibility(GONE);
            }

            super.onProgressChanged(view, newProgress);
        }
    }
}
