package com.welderio.webdownload.archive;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.welderio.webdownload.parser.ImageResource;
import com.welderio.webdownload.listener.StatusListener;
import com.welderio.webdownload.util.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

/**
 * MHTML 등 MIME 텍스트 형식으로 저장한 파일에서 이미지를 읽어 일반 이미지 파일로 저장해준다.
 */
public class ArchiveParser {
	/** 처리 시작 메시지 */
	private static final int MSG_STARTED = 0x500;

	/** 처리 완료 메시지 */
	private static final int MSG_FINISHED = 0x501;

	/** 이미지 1개 저장 완료 메시지 */
	private static final int MSG_IMAGE_SAVED = 0x502;

	/** 파싱할 파일 */
	private File archiveFile = null;

	/** 진행 상태를 전달받을 리스너 */
	private StatusListener listener = null;

	/** 결과물 저장 폴더 */
	private String outputDir = null;

	/** 이미 저장된 이미지 개수를 반영 - 저장 파일 순번 계산시 사용 */
	private int startIndex = 0;

	/** 실행 취소 여부 */
	private volatile boolean cancelled = false;

	/** true 이면 이미지가 2개 이상인 경우 추출하지 않는다. */
	private boolean singleResult = false;

	/** 결과 처리용 핸들러 */
	private Handler handler = new Handler() {
		// The no-argument Handler binds to the Looper of the thread that constructs this object,
		// so every listener callback below runs on that thread, never on the extraction thread.
		@Override
		public void handleMessage(Message msg) {
			if(listener == null) return ;

			switch(msg.what) {
			case MSG_STARTED: // 처리 시작시
				// parts.size() counts every MIME section, including non-image ones that are
				// skipped later, so this total can exceed the number of saved images.
				listener.onStep(parts.size()); // 전체 페이지 개수를 전송.
				break;

			case MSG_IMAGE_SAVED: // 이미지 1개의 저장이 완료된 경우.
				listener.onMessage(msg.arg1, parts.size(), msg.getData().getString("PATH"),
						msg.getData().getString("LOCATION"));
				break;

			case MSG_FINISHED: // 처리 완료
				listener.onFinished(cancelled);
				break;
			}
		}
	};

	/** 파일에서 읽은 MIME 섹션 목록 */
	private Vector<MimePart> parts = new Vector<MimePart>();

	/** 저장된 이미지는 일단 모두 모은다... */
	private Vector<ImageResource> savedParts= new Vector<ImageResource>();

	/**
	 * After parsing this holds the delimiter with a leading "--". For example, a header line
	 * ending in boundary="abc" gives "--abc".
	 */
	private String boundary; // ; boundary="----MultipartBoundary--16-139273273"

	/**
	 * (BASE64 로 MIME Multipart 로 저장한) 이미지 파일을 지정한다.
	 * @param file
	 * @param singleResult 1개짜리 파일일 경우 true
	 */
	public ArchiveParser(File file, boolean singleResult) {
		archiveFile = file;
		this.singleResult = singleResult;
	}

	/**
	 * 이미지 추출 작업을 중단한다.
	 */
	public void cancel() {
		cancelled = true;
	}

	private void parseFile(File archiveFile) {
		DebugLog.log("TEST", "FILE SIZE : " + archiveFile.length());

		parts.clear();

		BufferedReader in = null;
		try {
			boundary = null;
			in = new BufferedReader(new InputStreamReader(new FileInputStream(archiveFile)));
			MimePart part = null;

			String line;
			while((line = in.readLine()) != null) {
				if(boundary == null) {
					int seq = line.indexOf("boundary=\"");
					if(seq > 0) {
						// This assumes the closing quote is the last character on the line,
						// because the next line drops exactly one trailing character.
						boundary = line.substring(seq + "boundary=\"".length());
						boundary = "--" + boundary.substring(0, boundary.length()-1);
						DebugLog.log("TEST", boundary);
					}
				} else if(line.startsWith(boundary)) {
					DebugLog.log("TEST", "FIND BOUNDARY");
					// A part is stored only when the next boundary line arrives, so a trailing
					// section with no boundary after it is dropped.
					if(part != null) parts.add(part);
					part = new MimePart();
				} else if(part != null) {
					part.parseLine(line);
				}
			}

			DebugLog.log("TEST", "AFTER TEXT FILE LOAD");
			in.close();
		}
		catch(Exception ex) {
			DebugLog.log("TEST", ex.getMessage());
		}

		try {
			// This second close covers the exception path. On the normal path the reader is
			// already closed and closing it again has no effect.
			if(in != null) in.close();
		}
		catch(Exception e) {}
	}

	/**
	 * 모든 이미지 추출 작업을 진행한다.
	 * @param outputPath
	 * @param storedCount
	 * @param listener
	 * @return 추출 작업 시작 여부
	 */
	public boolean extract(String outputPath, int storedCount, StatusListener listener) {
		this.listener = listener;
		this.outputDir = outputPath;
		this.startIndex = storedCount;

		if(archiveFile == null || !archiveFile.exists() ||
				archiveFile.isDirectory()) { // 파일이 존재하지 않거나, 디렉토리인 경우 실패 처리
			if(listener != null) {
				listener.onStep(0);
				listener.onFinished(cancelled);
			}
			return false;
		}

		File dir = new File(outputPath); // 출력 폴더 생성.
		if(!dir.exists()) {
			if(!dir.mkdirs()) {
				if(listener != null) {
					listener.onStep(0);
					listener.onFinished(cancelled);
				}
				return false;
			}
		};

		// 이미지 추출 작업 스레드 진행 시작
		(new Thread(new Runnable() {
			@Override
			public void run() {
				// The loop body runs exactly once. It is a 100 ms pause before parsing starts.
				do {
					try {
						Thread.sleep(100);
					}
					catch(Exception ex) {}
				} while(false);


				DebugLog.log("PARSER", "START loadArchiveFile() " + archiveFile.length());
				parseFile(archiveFile);
				DebugLog.log("PARSER", "END loadArchiveFile() " + parts.size());

				// Only image sections count, so a single-result archive may also hold its page.
				int imageCount = 0;
				for(int i = 0; i < parts.size(); i++) {
					if(parts.get(i).isImage()) imageCount++;
				}
				if(cancelled || (singleResult && imageCount > 1)) { // 1개 파일 요청인데 2개 이상 존재하는 경우
					handler.sendEmptyMessage(MSG_FINISHED);
					return ; // 추출 완전 종료.
				}

				// 작업 시작을 전달한다. 전체 이미지 개수를 전달해야 한다.
				handler.sendEmptyMessage(MSG_STARTED);

				// 디코딩 결과 파일에 쓰기 작업.
				for(int i = 0; i < parts.size(); i++) {
					if(cancelled) {
						handler.sendEmptyMessage(MSG_FINISHED);
						return ; // 추출 완전 종료.
					}

					MimePart part = parts.get(i);
					String body = part.getBody();
					// A null body also covers the case where getBody ran out of memory.
					if(part.isImage() && part.getEncoding() == MimePart.ENC_BASE64 &&
							body != null) { // 이미지이고, base64인 경우만 처리.

						DebugLog.log("PARSER", "START DECODE " + i + ", " + body.length());
						byte[] buffer = null;
						// Corrupt base64 leaves buffer null, so nothing is written for the section.
						try {
							if(body != null) buffer = Base64.decode(body, 0);
						}
						catch(IllegalArgumentException ex) {}
						DebugLog.log("PARSER", "END DECODE " + i);

						// The name uses the section index, not a count of saved images, so skipped
						// sections leave gaps. For example, startIndex 5 and section 2 give
						// "7.jpg".
						String path = outputDir + File.separator + (startIndex + i) + part.getExtension();
						File f = new File(path);
						if(f.exists()) f.delete(); // 파일 이미 있으면 삭제 처리
						writeFile(f, buffer); // 디코딩한 결과물 파일을 지정 경로에 저장

						// 이미지를 1개 저장할 때마다 메시지 전달
						if(ArchiveParser.this.listener != null) {
							Message msg = new Message();
							msg.what = MSG_IMAGE_SAVED;
							msg.arg1 = i; // 인덱스 순번
							msg.getData().putString("LOCATION", part.getLocation());
							msg.getData().putString("PATH", path);
							handler.sendMessage(msg);
						}

						// 실제 처리한 파일이 이미지인지 한번 더 확인한다.
						ImageResource img = new ImageResource(part.getLocation());
						img.download(part.getLocation(), path, null, false);
						if(img.isImage()) { // 정상 이미지 저장
							savedParts.add(img);
						}
						else {
							File f2 = new File(path);
							if(f2.exists()) f2.delete();
						}
					}
				}

				handler.sendEmptyMessage(MSG_FINISHED);
			}
		})).start();

		return true; // 추출 작업 시작 결과 반환
	}

	/**
	 * 지정된 파일에 지정된 데이터를 쓴다.
	 * @param saveFile
	 * @param buffer
	 */
	private void writeFile(File saveFile, byte[] buffer) {
		// A missing decode result writes nothing and leaves no file.
		if(saveFile == null || buffer == null)return ;

		OutputStream out = null;
		try {
			out = new FileOutputStream(saveFile);
			out.write(buffer);
			out.flush();
			out.close();
		} catch (Exception e) {
			// ignore this exception.
		}

		try {
			if(out != null) out.close();
		} catch(Exception e) {
		}
	}

	/**
	 * MIME 문서에 작성된 각각의 섹션들을 나타내는 객체
	 */
	public class MimePart {
		private static final int CT_JPEG = 0x100;
		private static final int CT_PNG = 0x101;
		private static final int CT_GIF = 0x102;
		private static final int CT_BMP = 0x103;

		private static final int ENC_BASE64 = 0x200;

		private int contentType = 0;
		private boolean inBody = false; // 본체를 읽고 있는 중인지를 결정
		private int encoding = 0;
		private String location = null;
		private StringBuffer body = null;

		/**
		 * Returns null when the section had no body lines or when building the string runs out of
		 * memory.
		 */
		public String getBody() {
			if(body != null) {
				try {
					return body.toString();
				}
				catch(OutOfMemoryError err) {
				}
			}
			return null;
		}

		/**
		 * 저장할 이미지의 확장자를 반환한다.
		 * @return
		 */
		public String getExtension() {
			switch(contentType) {
			case CT_JPEG: return ".jpg";
			case CT_PNG: return ".png";
			case CT_GIF: return ".gif";
			case CT_BMP: return ".bmp";
			}
			// Unknown types give no extension. Callers check isImage first.
			return "";
		}

		/**
		 * 원본 URL 주소를 반환한다.
		 * @return
		 */
		public String getLocation() {
			return location;
		}

		/**
		 * 전송 인코딩 값(BASE64 이면 ENC_BASE64)을 반환한다.
		 * @return
		 */
		public int getEncoding() {
			return encoding;
		}

		/**
		 * 이미지 형식인지 여부를 반환한다.
		 * @return
		 */
		public boolean isImage() {
			if(contentType == CT_JPEG || contentType == CT_GIF ||
				contentType == CT_PNG || contentType == CT_BMP) {
				return true;
			}
			return false;
		}

		/**
		 * 한줄의 데이터를 MIME Text 파일로부터 읽어 처리한다.
		 * @param line
		 */
		public void parseLine(String line) {
			if(inBody) {
				if(body == null) {
					body = new StringBuffer();
				}

				try {
					body.append(line);
				}
				catch(OutOfMemoryError err) {
					// Clearing the type makes isImage false, so a section that overflowed memory
					// is never written out.
					contentType = 0; // stop now.
				}

				// Base64 lines are joined without separators, while other encodings keep their
				// line breaks.
				if(encoding != ENC_BASE64) { // Base64 가 아니면 각 행 마다 개행을 삽입.
					body.append("\n");
				}
			}
			else if(line.isEmpty() && contentType > 0) {
				inBody = true;
			}
			else if(line.startsWith("Content-Type: ")) {
				String s = line.substring("Content-Type: ".length());
				if(s.startsWith("image/jpeg")) {
					contentType = CT_JPEG;
				}
				else if(s.startsWith("image/gif")) {
					contentType = CT_GIF;
				}
				else if(s.startsWith("image/png")) {
					contentType = CT_PNG;
				}
				else if(s.startsWith("image/bmp")) {
					contentType = CT_BMP;
				}
				else {
					// This marks the section as a non-image but keeps the value positive, so its
					// body is still consumed rather than read as headers.
					contentType = 0x199;
				}
			}
			else if(line.startsWith("Content-Transfer-Encoding: ")) {
				String s = line.substring("Content-Transfer-Encoding: ".length());
				if(s.startsWith("base64")) {
					encoding = ENC_BASE64;
				}
				else {
					encoding = 0x299;
				}
			}
			else if(line.startsWith("Content-Location: ")) {
				location = line.substring("Content-Location: ".length());
			}
		}
	}

}
