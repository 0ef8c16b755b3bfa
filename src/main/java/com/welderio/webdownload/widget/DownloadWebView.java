/*
 * Wraps a WebView so that the caller's WebViewClient is held aside, and a fixed inner client,
 * installed from the constructors, decides which callbacks reach it. setClient chooses the mode.
 * With alwaysCall true every page finish and error is forwarded. With it false only the first
 * finish of the page last started is passed on, optionally delayed through the handler, and errors
 * are only recorded for getFailUrl. Per-page state is reset both when a page starts and when a
 * client is set.
 */
package com.welderio.webdownload.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.welderio.webdownload.R;
import com.welderio.webdownload.util.DebugLog;

public class DownloadWebView extends WebView {
    private boolean        mInit         = false;
    private WebViewClient  mClient       = null;
    private String         mFailUrl      = "";
    private boolean        mAlwaysCall   = true;
    private int            mDelayMillis  = 0;
    private String         mStartUrl     = "";
    private boolean        mAlreadySend  = false;

    /**
     * Delivers a delayed page finish posted under message code 100, passing the URL stored in its
     * data bundle; it is dropped if no client is set by then.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 100:
                if (mClient == null) { return; }
                mClient.onPageFinished(DownloadWebView.this, msg.getData().getString("URL"));
                break;
            }
        }
    };

    public DownloadWebView(Context context) {
        super(context);
        installClientWrapper();
    }

    public DownloadWebView(Context context, AttributeSet attr) {
        super(context, attr);
        installClientWrapper();
    }

    public DownloadWebView(Context context, AttributeSet attr, int defaultAttr) {
        super(context, attr, defaultAttr);
        installClientWrapper();
    }

    /**
     * URL of the last error seen since the latest page start or setClient call, or an empty string
     * if there was none; errors are recorded only while a client is set.
     */
    public String getFailUrl() { return mFailUrl; }

    @Override
    public void loadUrl(String url) {
        // Resets the finish delay to zero, so a delay given to loadUrlWithDelay applies only to
        // that one load.
        loadUrlWithDelay(url, 0);
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // The inner wrapper stays installed; the given client only becomes the forwarding target,
        // with every callback passed on.
        setClient(client, true);
    }

    private void installClientWrapper() {
        if (mInit) { return; }
        super.setWebViewClient(new WebViewClient() {
            private void reportPageError(int errorCode, String description, String failingUrl) {
                mFailUrl = failingUrl;
                DebugLog.log("WEBVIEW", "onPageError " + errorCode + ", " + description + ", " + failingUrl);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                super.onPageFinished(view, url);
                // Without a client nothing beyond the base call happens, and the start URL and
                // sent flag are left untouched.
                if (mClient == null) { return; }
                DebugLog.log("WEBVIEW", "onPageFinished() " + url);
                DebugLog.log("WEBVIEW", "mAlreadySend : " + mAlreadySend);
                DebugLog.log("WEBVIEW", "mAlwaysCall : " + mAlwaysCall);
                DebugLog.log("WEBVIEW", "START URL : " + mStartUrl);

                if (mAlwaysCall) {
                    mClient.onPageFinished(view, url);
                } else {
                    // Report only the first finish of the started page, optionally after a delay
                    if (!mStartUrl.equals(url)) {
                        // A finish for a different URL is ignored unless no page start has been
                        // seen since setClient. For example, after "a" starts, a finish for "b" is
                        // dropped, while with the start URL still empty any URL passes.
                        if (!mStartUrl.isEmpty()) { return; }
                    }
                    // Only one finish is sent per page start, so a page that finishes twice is
                    // reported once; onPageStarted clears the flag.
                    if (mAlreadySend) { return; }
                    mAlreadySend = true;

                    if (mDelayMillis <= 0) {
                        mClient.onPageFinished(view, url);
                    } else {
                        // A positive delay posts the finish through the handler instead; for
                        // example, loadUrlWithDelay(url, 500) reports half a second after the page
                        // finishes.
                        Message msg = new Message();
                        msg.what = 100;
                        msg.getData().putString("URL", url);
                        handler.sendMessageDelayed(msg, mDelayMillis);
                    }
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (mClient == null) { return; }
                // Recording the start URL and clearing the flag here lets the next finish be
                // reported in the one-shot mode.
                mStartUrl = url;
                mAlreadySend = false;
                mFailUrl = "";
                mClient.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // From API 23 the base call hands main-frame errors to the four-argument overload
                // below, which would report them a second time.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    super.onReceivedError(view, request, error);
                }
                if (mClient == null) { return; }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    reportPageError(error.getErrorCode(), error.getDescription().toString(), request.getUrl().toString());
                    // In the one-shot mode errors are only recorded, not forwarded.
                    if (mAlwaysCall) {
                        mClient.onReceivedError(view, request, error);
                    }
                }
            }

            @Override
            public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                if (mClient == null) { return; }
                reportPageError(errorCode, description, failingUrl);
                if (mAlwaysCall) {
                    mClient.onReceivedError(view, errorCode, description, failingUrl);
                }
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
                try {
                    // Asks the user whether to continue despite the certificate error; the chosen
                    // button makes the handler proceed or cancel the load.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.notification_error_ssl_cert_invalid);
                    builder.setPositiveButton(R.string.connect, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.proceed();
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            handler.cancel();
                        }
                    });
                    builder.create().show();
                } catch (Exception e) {
                    // If the dialog cannot be built or shown, the base class handles the error
                    // instead.
                    super.onReceivedSslError(view, handler, error);
                }
            }
        });
        mInit = true;
    }

    public void loadUrlWithDelay(String url, int delayMillis) {
        mDelayMillis = delayMillis;
        super.loadUrl(url);
    }

    /**
     * Swapping the client clears all per-page state and drops any delayed finish still queued, so
     * a finish from the earlier page cannot reach the new client.
     */
    public void setClient(WebViewClient client, boolean alwaysCall) {
        mClient = client;
        mAlwaysCall = alwaysCall;
        mStartUrl = "";
        mAlreadySend = false;
        mFailUrl = "";
        handler.removeMessages(100);
    }
}
