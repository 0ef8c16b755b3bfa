/*
 * Robolectric tests of DownloadWebView's client handling. The view installs its own WebViewClient;
 * the tests fetch it through the shadow, call its callbacks directly and record in finished what
 * reaches the inner client. With false as the second argument of setClient, only the first finish
 * of each started page is passed on and errors are held back; with true, every finish and error
 * goes through. A pending delayed finish is dropped by a new setClient, and the failing URL stays
 * until the next page start.
 */
package com.welderio.webdownload.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadWebViewTest {
    private final DownloadWebView web = new DownloadWebView(RuntimeEnvironment.getApplication());
    /**
     * Read once, before any setClient, so the tests rely on this wrapper staying installed while
     * setClient swaps the inner client.
     */
    private final WebViewClient wrapper = shadowOf(web).getWebViewClient();
    private final List<String> finished = new ArrayList<>();
    /**
     * Records finishes by URL, and errors with an error prefix, through the old four-argument
     * callback.
     */
    private final WebViewClient client = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            finished.add(url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            finished.add("error " + failingUrl);
        }
    };

    @Test
    public void oneShotReportsOnlyTheFirstFinishOfTheStartedPage() {
        web.setClient(client, false);
        wrapper.onPageFinished(web, "http://a/");
        wrapper.onPageFinished(web, "http://a/again");
        wrapper.onPageStarted(web, "http://b/", null);
        wrapper.onPageFinished(web, "http://other/");
        wrapper.onPageFinished(web, "http://b/");
        wrapper.onPageFinished(web, "http://b/");
        // Trace: the first finish of a passes without a start, and its repeat is dropped. After b
        // starts, the finish of another URL is ignored, and only the first finish of b passes.
        assertEquals(List.of("http://a/", "http://b/"), finished);

        web.setClient(client, true);
        wrapper.onPageFinished(web, "http://c/");
        wrapper.onPageFinished(web, "http://c/");
        // With true both finishes of c pass, giving 2 + 2 = 4 entries.
        assertEquals(4, finished.size());
    }

    @Test
    public void delayedFinishComesAfterTheDelayAndIsDroppedWithANewClient() {
        web.setClient(client, false);
        // The finish is held for 1500 ms: nothing has arrived at 1400 ms, and it appears by 1600
        // ms.
        web.loadUrlWithDelay("http://a/", 1500);
        wrapper.onPageStarted(web, "http://a/", null);
        wrapper.onPageFinished(web, "http://a/");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(List.of(), finished);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("http://a/"), finished);

        web.loadUrlWithDelay("http://b/", 1500);
        wrapper.onPageStarted(web, "http://b/", null);
        wrapper.onPageFinished(web, "http://b/");
        // A new setClient within the delay drops the pending finish, so 2000 ms later still only a
        // is recorded.
        web.setClient(client, false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(List.of("http://a/"), finished);
    }

    @Test
    public void failUrlIsKeptUntilTheNextPageStartsAndReachesOnlyAnAlwaysCallClient() {
        web.setClient(client, false);
        wrapper.onPageStarted(web, "http://a/", null);
        wrapper.onReceivedError(web, -2, "lookup", "http://a/");
        assertEquals("http://a/", web.getFailUrl());
        // In this mode the error only records the failing URL, and the client hears nothing.
        assertEquals(List.of(), finished);
        wrapper.onPageStarted(web, "http://b/", null);
        // Starting the next page resets the failing URL to the empty string.
        assertEquals("", web.getFailUrl());

        web.setClient(client, true);
        wrapper.onReceivedError(web, -2, "lookup", "http://c/");
        assertEquals("http://c/", web.getFailUrl());
        assertEquals(List.of("error http://c/"), finished);

        // From API 23 the web view reports through the request form, once per error.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse("http://d/") : method.getName().equals("isForMainFrame") ? (Object) true : null);
        // The proxy answers only getUrl and isForMainFrame and returns null for every other
        // method. A wrapper that called any boolean method besides isForMainFrame would therefore
        // fail on unboxing.
        wrapper.onReceivedError(web, request, new WebResourceError() {
            @Override
            public int getErrorCode() {
                return -2;
            }

            @Override
            public CharSequence getDescription() {
                return "lookup";
            }
        });
        assertEquals("http://d/", web.getFailUrl());
        assertEquals(List.of("error http://c/", "error http://d/"), finished);
    }
}
