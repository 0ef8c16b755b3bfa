package com.welderio.webdownload.util;

public class DebugLog {
	/**
	 * Calls still evaluate their arguments, such as archiveFile.length(), even though nothing is
	 * printed.
	 */
	public static void log(String tag, String msg) {
		// 로그 출력은 비활성화되어 있다.
	}
}
