package com.welderio.webdownload.listener;

import com.welderio.webdownload.network.HttpRequest;

public interface ParseListener {
    /**
     * Reports a finished request with its type, status code, response body and sent parameters.
     */
    public void onItemParsed(HttpRequest req, int type, int statusCode, String body, String params);
}
