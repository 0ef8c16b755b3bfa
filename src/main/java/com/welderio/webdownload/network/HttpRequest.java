/*
 * Runs one HTTP request on a background thread and hands the result to a ParseListener on the
 * thread that built the object. execute starts a RequestThread, which calls the inherited connect
 * with the chosen method, then reads the status code and, for a 200 reply, the whole body. The
 * fields statusCode and body are written on that thread and read later by the handler. The finally
 * block posts message 0x100 on success and on failure, so the listener is called once per execute.
 */
package com.welderio.webdownload.network;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.welderio.webdownload.listener.ParseListener;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;

public class HttpRequest extends BaseRequest {

    private ParseListener listener = null;
    private int type = -1;
    private String method = "GET";
    private String body = null;
    private int statusCode;

    /**
     * Built with no Looper, so it binds to the Looper of the thread that constructs the
     * HttpRequest; constructing one on a thread without a Looper throws here.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0x100) {
                if (listener != null) {
                    listener.onItemParsed(HttpRequest.this, type, statusCode, body, getParams());
                }
            }
        }
    };

    public HttpRequest(int type, Context context, ParseListener listener) {
        super();
        this.type = type;
        setListener(listener);
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void execute() {
        RequestThread requestThread = new RequestThread();
        requestThread.start();
    }

    public void setListener(ParseListener listener) {
        this.listener = listener;
    }

    private class RequestThread extends Thread {
        @Override
        public void run() {
            super.run();
            try {
                InputStream is = connect(method);
                statusCode = getResponseCode();
                if (statusCode == 200 && is != null) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
                    StringBuilder stringBuilder = new StringBuilder();
                    String line;
                    // readLine strips line terminators, so the body is the lines joined with no
                    // separator; for example a two-line reply "a" and "b" becomes "ab".
                    while ((line = bufferedReader.readLine()) != null) {
                        stringBuilder.append(line);
                    }
                    body = stringBuilder.toString();
                    bufferedReader.close();
                }
            } catch (SocketTimeoutException e) {
                // Timeouts and other I/O failures both report 404, which the listener cannot tell
                // apart from a real 404 reply; body stays null.
                statusCode = 404;
                e.printStackTrace();
            } catch (IOException e) {
                statusCode = 404;
                e.printStackTrace();
            } catch (Exception e) {
                // Any other exception reports 0 instead.
                statusCode = 0;
                e.printStackTrace();
            } finally {
                disconnect();
                // Deliver the result to the listener on the handler's thread
                handler.sendEmptyMessage(0x100);
            }
        }
    }
}
