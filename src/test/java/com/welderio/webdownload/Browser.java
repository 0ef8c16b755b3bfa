package com.welderio.webdownload;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            Object file = files.get(path);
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

    /** Types text into the field and presses Enter. */
    public static void enter(android.widget.EditText edit, String text) {
        edit.setText(text);
        edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_ENTER));
        edit.dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_ENTER));
    }

    /** Opens url from the address field and finishes its load. */
    public static void open(android.app.Activity main, String url) {
        enter(main.findViewById(R.id.edt_web), url);
        finishLoad(main.findViewById(R.id.wv_web), url);
    }

    /** Finishes the load of url as the real WebView reports it. */
    public static void finishLoad(WebView web, String url) {
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        idle();
    }

    /** The page script's answer to the app's getHtml request. */
    public static void replyHtml(WebView web, String html) {
        ((JsBridge) shadowOf(web).getJavascriptInterface("Android")).getHtml(html);
        idle();
    }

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
