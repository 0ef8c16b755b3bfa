package com.welderio.webdownload.listener;

public interface DownloadCallback {
    /**
     * ImageResource.download passes null as the reason and calls this from its worker thread.
     */
    public void onResult(boolean success, Object reason);
}
