/*
 * Guesses the text encoding of a file from its first 1024 bytes. detectFile reads those bytes, and
 * detectCharset checks for a byte order mark before running the isUTF8 scan. The result carries
 * the charset name and how many BOM bytes a reader must skip. If nothing matches, or reading
 * fails, the answer stays EUC-KR with no BOM.
 */
package com.welderio.webdownload.util;

import java.io.FileInputStream;

public class CharsetDetector {
	public int bomLength = 0;
	public String charset;

	private static boolean isUTF8(byte[] buffer, int size) {
		boolean isUTF8 = true;

		// The scan stops two bytes before the end of the data, or at 998 for longer input, so the
		// lookahead at i+1 and i+2 stays inside the buffer. A sequence starting in those last
		// bytes is not checked.
		int limit = 0;
		if(size > 1000) {
			limit = 998;
		} else {
			limit = size - 2;
		}
		if(limit < 0) limit = 0;

		for(int i = 0; i < limit; i++) {
			if((buffer[i] & 0x80) != 0) {
				int num = 1;

				// Only 2- and 3-byte lead bytes are accepted; 0x80 to 0xC1 and 0xF0 and above fail
				// at once. For example, 0xEC 0x95 0x88 matches the 0xE1 to 0xEF branch, sets num
				// to 3, and i moves past both trailing bytes.
				if(((buffer[i]&0xFF) >= 0xc2) && ((buffer[i]&0xFF) <= 0xdf)) {
					// 110xxxxx 10xxxxxx
					if(((buffer[i+1]&0xFF) >= 0x80) && ((buffer[i+1]&0xFF) <= 0xbf)) {
						num = 2;
					} else {
						isUTF8 = false;
						return isUTF8;
					}
				} else if((buffer[i]&0xFF) == 0xe0) {
					// 1110 xxxx  10xxxxxx 10xxxxxx
					if(((buffer[i+1]&0xFF) >= 0xa0) && ((buffer[i+1]&0xFF) <= 0xbf)) {
						if(((buffer[i+2]&0xFF) >= 0x80) && ((buffer[i+2]&0xFF) <= 0xbf)) {
							num = 3;
						} else {
							isUTF8 = false;
							return isUTF8;
						}
					} else {
						isUTF8 = false;
						return isUTF8;
					}
				} else if(((buffer[i]&0xFF) >= 0xe1) && ((buffer[i]&0xFF) <= 0xef)) {
					// 1110 xxxx  10xxxxxx 10xxxxxx
					if(((buffer[i+1]&0xFF) >= 0x80) && ((buffer[i+1]&0xFF) <= 0xbf)) {
						if(((buffer[i+2]&0xFF) >= 0x80) && ((buffer[i+2]&0xFF) <= 0xbf)) {
							num = 3;
						} else {
							isUTF8 = false;
							return isUTF8;
						}
					} else {
						isUTF8 = false;
						return isUTF8;
					}
				} else {
					// 허용되지 않는 선행 바이트
					isUTF8 = false;
					return isUTF8;
				}
				i += (num - 1);
			}
		}

		return isUTF8;
	}

	private static CharsetDetector detectCharset(byte[] buffer, int size) {
		CharsetDetector ret = new CharsetDetector();
		ret.charset = "EUC-KR";

		try {
			// A size of 0 means no count was given, so up to 1024 bytes are scanned. An empty file
			// from detectFile lands here, and its zero-filled buffer passes as UTF-8.
			if(size == 0) {
				size = buffer.length >= 1024 ? 1024 : buffer.length;
			}

			if(size >= 3 && buffer[0] == -17 && buffer[1] == -69 && buffer[2] == -65) { // has BOM
				ret.charset = "UTF-8";
				ret.bomLength = 3;
			}
			else if(size >= 2 && (buffer[0]&0xFF) == 255 && (buffer[1]&0xFF) == 254) { // has BOM
				ret.charset = "UTF-16LE";
				ret.bomLength = 2;
			}
			else if(size >= 2 && (buffer[0]&0xFF) == 254 && (buffer[1]&0xFF) == 255) { // has BOM
				ret.charset = "UTF-16BE";
				ret.bomLength = 2;
			}
			else if(size >= 1 && isUTF8(buffer, size)) { // no bom
				ret.charset = "UTF-8";
				ret.bomLength = 0;
			}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return ret;
	}

	public static CharsetDetector detectFile(String filePath) {
		CharsetDetector ret = new CharsetDetector();
		ret.charset = "EUC-KR";

		byte[] buffer = new byte[1024];
		try {
			FileInputStream fis = new FileInputStream(filePath);
			int read = 0;
			do {
				int size = fis.read(buffer, read, buffer.length - read);
				if(size > 0) read += size;
				else break;
			} while(read < buffer.length);
			fis.close();

			ret = detectCharset(buffer, read);
		} catch(Exception e) {
			e.printStackTrace();
		}

		return ret;
	}
}
