/*
 * Builds a form-encoded parameter string for one HTTP call, then connect adds the shared static
 * versionCode and packageName, sends everything as a POST body or a GET query, and returns the
 * body only on status 200. The connection field is shared by connect, getResponseCode and
 * disconnect, so the latter two are meant to follow a connect on the same instance.
 */
package com.welderio.webdownload.network;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One HTTP request with form parameters. versionCode and packageName go with every request.
 */
public class BaseRequest {
    public static int versionCode = 0;
    public static String packageName = null;

    private String url = null;
    /**
     * Holds the already encoded pairs in the order of the addParam calls, joined by '&'; a
     * repeated name is kept twice, not replaced.
     */
    private StringBuilder params = new StringBuilder();
    private HttpURLConnection connection = null;

    public void setUrl(String url) {
        this.url = url;
    }

    public void addParam(String name, int value) {
        addParam(name, String.valueOf(value));
    }

    public void addParam(String name, String value) {
        if (params.length() > 0) params.append('&');
        // A null value is sent as an empty one, so addParam("q", null) adds "q=".
        params.append(encode(name)).append('=').append(encode(value == null ? "" : value));
    }

    public String getParams() {
        return params.toString();
    }

    /**
     * Sends the parameters, with the version and package, form-encoded in a POST body or as the
     * query of a GET, and returns the response body.
     */
    protected InputStream connect(String method) throws IOException {
        // With params "a=1" and versionCode 3 the query starts "a=1&versionCode=3&packageName=";
        // with no params the leading '&' is left out.
        String query = getParams() + (params.length() > 0 ? "&" : "")
                + "versionCode=" + versionCode + "&packageName=" + encode(packageName == null ? "" : packageName);
        boolean post = "POST".equals(method);
        // For a GET the query is joined to url with '&' when url already holds a '?', and with '?'
        // otherwise; a POST keeps url as given.
        connection = (HttpURLConnection) new URL(post ? url : url + (url.indexOf('?') < 0 ? "?" : "&") + query).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        connection.setRequestMethod(method);
        if (post) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(query.getBytes("UTF-8"));
            out.close();
        }
        // Any status other than 200 gives null rather than the error stream, and getResponseCode
        // then tells the caller which status came back.
        return connection.getResponseCode() == 200 ? connection.getInputStream() : null;
    }

    protected int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }

    protected void disconnect() {
        if (connection != null) connection.disconnect();
        connection = null;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // If the UTF-8 charset were refused, the value would go out unencoded.
            return value;
        }
    }
}
