/*
 * Callbacks for step changes, progress with path and URL, and completion.
 */
package com.welderio.webdownload.listener;

public interface StatusListener {
    public void onStep(int step);
    public void onMessage(int progress, int max, String path, String url);
    public void onFinished(boolean success);
}
