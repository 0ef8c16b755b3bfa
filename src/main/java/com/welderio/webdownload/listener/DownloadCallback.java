package com.welderio.webdownload.listener;

public interface DownloadCallback {
    /**
     * ImageResource.download passes a null obj and calls this from its worker thread.
     */
    public void onResult(boolean success, Object obj);
}
