package com.welderio.webdownload;

import android.os.Handler;
import android.os.Message;
import android.webkit.JavascriptInterface;

/**
 * 자바스크립트와 자바 코드를 연결하는 함수 모음
 */
public class JsBridge {
	// ------------------
	// 멤버 변수
	// ------------------
	private Handler handler = null;
	
	// ------------------
	// 생성자
	// ------------------
	public JsBridge(Handler handler) {
		this.handler = handler;
	}
	
	// ------------------
	// 자바스크립트와 공유한 함수
	// ------------------
	@JavascriptInterface
	public void getHtml(String html) {
		// Called from page JavaScript off the UI thread, so the HTML is handed to the handler
		// under the key "HTML" with what = MSG_RECEIVE_HTML.
		Message msg = new Message();
		msg.what = ActivityMain.MSG_RECEIVE_HTML;
		msg.getData().putString("HTML", html);
		handler.sendMessage(msg);
	}
}
