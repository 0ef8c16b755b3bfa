/*
 * Sends usage statistics to a server as POST requests and forwards each reply to an
 * UpdateListener. The constructor sets the static version code and package name on BaseRequest,
 * then builds a table of four endpoint URLs keyed 0 to 3. Each send method creates an HttpRequest
 * whose type matches its URL key, adds form parameters and executes it. The request later calls
 * onItemParsed with that type, which passes either the body or null on to the callback.
 */
package com.welderio.webdownload.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.welderio.webdownload.listener.ParseListener;
import com.welderio.webdownload.listener.UpdateListener;
import com.welderio.webdownload.util.DebugLog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class StatsReporter implements ParseListener {

    private Map<Integer, String> urls;
    private Context context;
    private UpdateListener callback;

    public StatsReporter(Context context, UpdateListener callback) {
        // These fields are static, so every request built afterwards, from any reporter, sees the
        // values set most recently here.
        BaseRequest.versionCode = getVersionCode(context);
        BaseRequest.packageName = context.getPackageName();

        this.context = context;
        this.callback = callback;
        initUrls(context);
    }

    /**
     * Falls back to 0 if the package manager cannot find this app's own package name.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageInfo pinfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    private void initUrls(Context context) {
        urls = new HashMap<Integer, String>();
        // The server base can be replaced through the webdownload.server system property. Keys 0
        // to 3 are the same numbers passed as the HttpRequest type, so the type on a reply
        // identifies which endpoint answered.
        String server = System.getProperty("webdownload.server", "http://203.0.113.10:3000");
        urls.put(0, server + "/webdownload/ad/list");
        urls.put(1, server + "/webdownload/ad/click");
        urls.put(2, server + "/webdownload/result");
        urls.put(3, server + "/webdownload/viewer");
    }

    public void sendNewUser(int new_user, boolean is_first_time_today) {
        HttpRequest httpRequest = new HttpRequest(0, context, this);
        httpRequest.setMethod("POST");
        httpRequest.addParam("new_user", new_user);
        // Booleans are sent as 1 or 0, and the language of the device's default locale is added as
        // well.
        httpRequest.addParam("is_first_time_today", is_first_time_today ? 1 : 0);
        Locale locale = Locale.getDefault();
        httpRequest.addParam("language", locale.getLanguage());
        httpRequest.setUrl(urls.get((0)));

        httpRequest.execute();
    }

    public void sendAdClick(int type, int mode) {
        HttpRequest httpRequest = new HttpRequest(1, context, this);
        httpRequest.setMethod("POST");
        httpRequest.addParam("type", type);
        httpRequest.addParam("mode", mode);

        httpRequest.setUrl(urls.get((1)));

        httpRequest.execute();
    }

    public void sendResult(String url, int start, int end, int content_type, int page_type, String final_file_name,
                           int file_type, boolean cancel, int success_count) {
        HttpRequest httpRequest = new HttpRequest(2, context, this);
        httpRequest.setMethod("POST");
        httpRequest.addParam("url", url);
        httpRequest.addParam("start", start);
        httpRequest.addParam("end", end);
        httpRequest.addParam("content_type", content_type);
        httpRequest.addParam("page_type", page_type);
        httpRequest.addParam("final_file_name", final_file_name);
        httpRequest.addParam("file_type", file_type);
        // cancel also goes out as 1 or 0; replies to this request arrive with type 2.
        httpRequest.addParam("cancel", cancel ? 1 : 0);
        httpRequest.addParam("success_count", success_count);

        httpRequest.setUrl(urls.get((2)));

        httpRequest.execute();
    }

    public void sendViewerLog(int type) {
        HttpRequest httpRequest = new HttpRequest(3, context, this);
        httpRequest.setMethod("POST");
        httpRequest.addParam("type", type);

        httpRequest.setUrl(urls.get((3)));

        httpRequest.execute();
    }

    @Override
    public void onItemParsed(HttpRequest request, int type, int statusCode, String body, String params) {
        // Runs on the thread whose Looper the request's handler was bound to, once per executed
        // request.
        DebugLog.log("SERVER", type + ", " + statusCode+ " : " + body);
        try {
            // Only a 200 reply with a non-null body counts as success; every other case gives the
            // callback -1 and a null body, so callers must accept null.
            if (body != null && statusCode == 200) {
                reportSuccess(type, statusCode, body, params);
            } else {
                if (this.callback != null) {
                    this.callback.onUpdate(type, statusCode, -1, null);
                }
            }
            // Returning here keeps the callback to a single call on the normal path; the lines
            // after the catch run only when the try block threw.
            return;
        } catch (Exception e) {
            DebugLog.log("SERVER", e.getMessage());
        }

        if (this.callback != null) {
            this.callback.onUpdate(type, statusCode, -1, null);
        }
    }

    /**
     * Passes the raw response text through with -1 as the third argument, the same value used on
     * failure, so a caller tells success apart by the non-null body.
     */
    private void reportSuccess(int type, int statusCode, String body, String params) {
        if (this.callback != null) {
            this.callback.onUpdate(type, statusCode, -1, body);
        }
    }


}
