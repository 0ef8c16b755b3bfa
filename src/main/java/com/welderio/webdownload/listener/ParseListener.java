package com.welderio.webdownload.listener;

import com.welderio.webdownload.network.HttpRequest;

public interface ParseListener {
    /**
     * Reports one parsed item together with its page position and link.
     */
    public void onItemParsed(HttpRequest req, int page, int pageCount, String referrerName, String href);
}
