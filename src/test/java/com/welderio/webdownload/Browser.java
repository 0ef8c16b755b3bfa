/*
 * Stands in for the real browser and network around ActivityMain. An instance runs an HTTP server
 * on a free loopback port that serves a fixed map of paths and logs each request. The static
 * methods feed the WebView's client callbacks, the script bridge, the download listener and a
 * substitute saveWebArchive, and pump the main looper. The static sets failing and downloads and
 * the providers map are shared by all tests in the process, so an entry stays until a load
 * consumes it.
 */
package com.welderio.webdownload;

import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewProvider;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the browser's part for the app under Robolectric: finishes page loads, replies to the
 * page script, serves pages and files on 127.0.0.1 and waits for the app's background work.
 */
public class Browser {
    /** Requests the server received, as "path body". */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    /** Serves each path of the map (bytes or String) with 200. */
    public Browser(Map<String, Object> files) throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 takes the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The body is read before the reply, so a POST form shows as "path a=1&b=2"; getPath
            // leaves out the query, so a GET logs only the path and a space.
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object file = files.get(path);
            // Anything that is not a String is cast to byte[]; a missing path gives null, and the
            // reply is a 404 with no body (length -1).
            byte[] bytes = file instanceof String ? ((String) file).getBytes(StandardCharsets.UTF_8) : (byte[]) file;
            exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
            if (bytes != null) try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
            exchange.close();
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    /** A PNG of random pixels, the same for the same seed. */
    public static byte[] png(int width, int height, int seed) throws IOException {
        java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.util.Random random = new java.util.Random(seed);
        // The seeded Random makes the same seed give the same pixels and so the same bytes;
        // TYPE_INT_RGB drops the high byte of each nextInt.
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, random.nextInt());
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** Types text into the field and presses Enter. */
    public static void enter(android.widget.EditText edit, String text) {
        edit.setText(text);
        // Down and then up, as a real key press sends them, so a listener on either action reacts.
        edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
    }

    /** Opens url from the address field and finishes its load. */
    public static void open(android.app.Activity main, String url) {
        enter(main.findViewById(R.id.edt_web), url);
        finishLoad(main.findViewById(R.id.wv_web), url);
    }

    /** The next load of each of these URLs fails: the error comes between the start and the finish. */
    public static final java.util.Set<String> failing = new java.util.HashSet<>();

    /** Finishes the load of url as the real WebView reports it. */
    public static void finishLoad(WebView web, String url) {
        // History is pushed first, so canGoBack and the last loaded URL already show this page
        // when the client callbacks run.
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        // remove both checks and consumes the entry, so only the next load of that URL fails.
        if (failing.remove(url)) shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        // Runs whatever the app posted to the main looper in answer to the finished load.
        idle();
    }

    /** The page script's answer to the app's getHtml request. */
    public static void replyHtml(WebView web, String html) {
        ((JsBridge) shadowOf(web).getJavascriptInterface("Android")).getHtml(html);
        idle();
    }

    /**
     * Makes the web view's saveWebArchive write the given MHTML text and report its path later,
     * as the real WebView does; every other call goes to the original provider.
     */
    public static void archiveWith(WebView web, String mhtml) {
        // Reads the web view's current provider by reflection; every call except a three-argument
        // saveWebArchive is passed on to it.
        Object original = ReflectionHelpers.getField(web, "mProvider");
        providers.put(web, Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(), new Class<?>[]{WebViewProvider.class},
                (proxy, method, args) -> {
                    if (method.getName().equals("saveWebArchive") && args.length == 3) {
                        // Writes the text to the path the app gave, then posts the callback, so
                        // the app sees the path only once the looper runs.
                        Files.write(Paths.get((String) args[0]), mhtml.getBytes(StandardCharsets.UTF_8));
                        @SuppressWarnings("unchecked")
                        ValueCallback<String> callback = (ValueCallback<String>) args[2];
                        new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue((String) args[0]));
                        return null;
                    }
                    // Without an original provider, every other call returns null.
                    return original == null ? null : method.invoke(original, args);
                }));
        // The proxy is also kept in providers so that play can set it again.
        ReflectionHelpers.setField(web, "mProvider", providers.get(web));
    }

    /** Robolectric may drop the provider set into a web view; play puts it back. */
    private static final Map<WebView, Object> providers = new java.util.WeakHashMap<>();

    /**
     * Plays the browser until done holds: each page the app loads finishes loading, and each
     * script request is answered with the html of the page loaded last, at first the given page
     * (pages maps URL to html).
     */
    public static boolean play(WebView web, String page, Map<String, String> pages, BooleanSupplier done) {
        // At most 1000 rounds of 100 ms looper time plus 10 ms real sleep; done is checked before
        // each round and once more for the result.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // The proxy is set back before the looper runs, as Robolectric may have replaced it.
            if (providers.containsKey(web)) ReflectionHelpers.setField(web, "mProvider", providers.get(web));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return false;
            }
            String url = shadowOf(web).getLastLoadedUrl();
            if (url == null) continue;
            // Clearing the shadow's last URL makes each load handled once; a null means nothing
            // new was loaded in this round.
            ReflectionHelpers.setField(shadowOf(web), "lastUrl", null);
            if (url.startsWith("javascript:")) {
                // A javascript: load is the app asking for the html, answered with the html of the
                // page loaded last, or null when pages has no entry.
                replyHtml(web, pages.get(page));
            } else if (downloads.remove(url)) {
                // A download URL is consumed once and handed over as a 1000-byte image/png with an
                // empty content disposition, so with no file name.
                shadowOf(web).getDownloadListener().onDownloadStart(url, "Robolectric", "", "image/png", 1000);
            } else {
                // Any other URL becomes the page whose html later script requests receive.
                page = url;
                finishLoad(web, url);
            }
        }
        return done.getAsBoolean();
    }

    /** Loads of these URLs are downloads: the web view hands each to its download listener, with no file name. */
    public static final java.util.Set<String> downloads = new java.util.HashSet<>();

    /** Presses a button of the dialog shown last. */
    public static void answer(int which) {
        org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static boolean idleUntil(BooleanSupplier condition) {
        // 500 rounds with 20 ms sleeps give the ten seconds; the looper is idled before each
        // check, so even a condition already true costs one idle.
        for (int i = 0; i < 500; i++) {
            idle();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return false;
    }
}
