package com.welderio.webdownload.listener;

public interface StatusListener {
    /**
     * Receives progress steps and messages, and onFinished reports the overall result.
     */
    public void onStep(int step);
    public void onMessage(int level, int step, String msg, String buffer);
    public void onFinished(boolean success);
}
