/*
 * Holds the ad rotation read from a private app file: up to ten AdSlot entries served round-robin
 * by nextSlot, plus the AdMob unit id, the self banner URL and the ADAM_JOMBIE flag. load reads
 * the file line by line. Lines starting with the section tag become slots, and other known
 * keywords become settings. It then applies the national check and the ADAM_JOMBIE adjustment, and
 * it remembers its arguments so reload can reset and read the same file again.
 */
package com.welderio.webdownload.network;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import androidx.appcompat.app.AppCompatActivity;

import com.welderio.webdownload.util.DebugLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Locale;

public class AdConfig {
	private static final int MAX_COUNT = 10;

	private AdSlot[] slots = new AdSlot[MAX_COUNT];
	public String  selfUrl = null;
	private int slotCount = 0;
	/**
	 * Starts at -1 so the first nextSlot call returns slot 0.
	 */
	private int slotIndex = -1;
	private AppCompatActivity activity = null;
	private String fileName = null;
	private String sectionTag = null;
	public String admobUnitId = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";
	public boolean adamJombie = false;
	
	public void reset() {
		// Only the count, the index and the flag are cleared; selfUrl, admobUnitId and the old
		// array entries stay.
		slotCount = 0;
		slotIndex = -1;
		adamJombie = false;
	}
	
	public int getSlotCount() {
		return slotCount;
	}
	
	public AdSlot nextSlot() {
		if (slotCount <= 0) return null;
		// The index wraps around, so with 3 slots successive calls return indices 0, 1, 2, 0.
		if (++slotIndex >= slotCount) slotIndex = 0;
		return slots[slotIndex];
	}
	
	// ** 설정 파일을 다시 불러오고, 성공하면 true를 반환한다.
	public boolean reload() {
		// Uses the arguments of the last load; before any load they are null and the load fails
		// with false.
		reset();
		return load(activity, fileName, sectionTag);
	}

	public AdSlot getSlot(int index) {
		if (index < 0) return null;
		else if (index >= slotCount) return null;
		return slots[index];
	}
	
	public boolean addSlot(AdSlot slot) {
	    // Rejects the slot when the table is full, when it is null, or when it uses network 6 on
	    // SDK versions before FROYO.
	    if (slotCount >= MAX_COUNT) return false;
		if (slot == null) return false;
	    else if (slot.network == 6 && Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) return false;
	    slots[slotCount++] = slot;
	    return true;
	}
	
	public boolean load(AppCompatActivity activity, String fileName, String sectionTag) {
		try {
			String line;
			this.activity = activity;
			this.fileName = fileName;
			this.sectionTag = sectionTag;
			
			File file = activity.getFileStreamPath(fileName);
			// A missing file returns false without changing the slots.
			if (!file.exists()) return false;

			FileInputStream in = activity.openFileInput(fileName);
			InputStreamReader streamReader = new InputStreamReader(in);
			BufferedReader reader = new BufferedReader(streamReader);
			
			boolean checkNation = false;
			// ==== 네트워크 정보 불러오기 시작 ====
			while ((line = reader.readLine()) != null) {
				DebugLog.log("ADActivity", "Parsing : " + line);
				// ** 1. 주석처리된 부분일 수 있으므로 슬릭('//') 건너뛰기
				if (line.startsWith("//")) continue;

				// ** 1~5. 광고 개수 세팅 및 서비스 설정 정보 불러오기
				if (line.startsWith(sectionTag)) {
					// ** 1. 라인에 정보가 있음을 확인
					line = line.substring(sectionTag.length());
					line = line.trim().toUpperCase();
					// For example "AD_ITEM admob,30,20,60" becomes network 4, period 30, clearTime
					// 20 and displayTime 60. Parts are not trimmed, so a space after a comma makes
					// parseInt throw, and the outer catch ends the whole load with false.
					String slot[] = line.split(",");
					
					if (slot.length != 4) continue;
					
					AdSlot adSlot = new AdSlot();
					if (slot[0].equals("ADAM")) adSlot.network = 2;
					else if (slot[0].equals("ADMOB")) adSlot.network = 4;
					adSlot.period = Integer.parseInt(slot[1]);
					adSlot.clearTime = Integer.parseInt(slot[2]);
					adSlot.displayTime = Integer.parseInt(slot[3]);
					// An unknown network name leaves network 0 and the line is skipped; clearTime
					// may be zero.
					if (adSlot.network <= 0 || adSlot.period <= 0 || adSlot.displayTime <= 0) continue;
					
					addSlot(adSlot);
					continue;
				}
				
				// ** 2. 개별 광고사 정보 불러오기
				else if (line.startsWith("ID_ADPOST ")) {
					line.substring(10).trim();
				}
				else if (line.startsWith("ID_ADAM ")) {
					line.substring(8).trim();
				}
				else if (line.startsWith("ID_ADHUB ")) {
					line.substring(9).trim();
				}
				// ** 2-1. AdMob
				else if (line.startsWith("ID_ADMOB ")) {	// ** AdMob
					// The prefix "ID_ADMOB " is 9 characters long, and the trimmed rest becomes
					// the unit id.
					line = line.substring(9);
					admobUnitId = line.trim();
				}
				
				// ** 3. 국내 해외 광고 필터링 처리
				else if (line.startsWith("NATIONAL_CHECK")) {
					checkNation = true;
				}

				else if (line.startsWith("SPECIAL_FILTER")) {
				}
				else if (line.startsWith("NOTI_URL_ENG ")) {
					line.substring(13).trim();
				}
				else if (line.startsWith("NOTI_URL ")) {
					line.substring(8).trim();
				}

				// ** 5. ADAM_JOMBIE 설정
				else if (line.startsWith("ADAM_JOMBIE")) {
					adamJombie = true;
				}

				// ** 6. 그 외 기타 기능을 위한 설정항목 처리
				else if (line.startsWith("SELF_URL ")) {	// ** 자체광고 URL
					line = line.substring(9);
					selfUrl = line.trim();
					continue;
				}
				else if (line.startsWith("FILTER_VALUE ")) {	// ** 간접광고 부적절 비율
					try {
						Float.valueOf(line.substring(12).trim());
					} catch (Exception e) {}
				}
				else if (line.startsWith("AD_MAX_COUNT ")) {	// ** 광고 최대건수
					int value;
					line = line.substring(12);
					line = line.trim();
					try {
						value = Integer.valueOf(line);
					} catch (Exception e) {}
				}
			}
			
			in.close();
			
			// 국내 통신사인지 확인이 설정되어 있는 경우, 국내 사용자가 아니라면 기본 정보를 재설정하고, AdMob만 표시하도록 조정
			if (checkNation && !isKoreaNetwork(activity, true))
			{
				// When NATIONAL_CHECK was present and isKoreaNetwork is false, all slots are
				// replaced by a single AdMob slot with period 60, clearTime 0 and displayTime 3000
				// seconds. selfUrl and the unit id are kept.
				reset();
				addSlot(new AdSlot(4, 60, 0, 3000));
			}
			
			// ADAM_JOMBIE 설정 시 광고가 2개라면 노출 시간 조정
			if (adamJombie == true && getSlotCount() <= 1) adamJombie = false;
			// The flag is dropped when there is one slot or none. With exactly two slots, one of
			// them network 2, the first other slot with displayTime up to 60 gets 300, so ADAM 30
			// with ADMOB 60 becomes ADMOB 300.
			if (adamJombie == true && getSlotCount() == 2) {
				int i;
				boolean useAdam = false;
				for (i=0; i<getSlotCount(); ++i) {
					if (getSlot(i).network == 2) {
						useAdam = true;
						break;
					}
				}
				
				if (useAdam) {
					// 아담이 아닌 광고의 노출 시간을 5분으로 한다.
					for (i=0; i<getSlotCount(); ++i) {
						if (getSlot(i).network == 2) continue;
						if (getSlot(i).displayTime > 60) continue;
						getSlot(i).displayTime = 300;
						break;
					}
				}
			}
		} catch (Exception e) {
	        e.printStackTrace();
	        // Any exception, such as a bad number, returns false and leaves the slots read so far
	        // in place.
	        return false;
	    }

	    return true;
	}
	
	//-----------------------------------
	// 통신사 확인을 위한 메서드
	//-----------------------------------
	public static boolean isKoreaNetwork(Context context, boolean alwaysCheckNetwork) {
		// The Korean locale shortcut applies only when alwaysCheckNetwork is false. Otherwise the
		// first three digits of the network operator are parsed, and only 450 returns true. A
		// short or missing operator, or any exception, leaves 0 and returns false.
		if (Locale.getDefault().equals(Locale.KOREA) && !alwaysCheckNetwork) return true;
		
		int mcc = 0;
		try {
			String simOperator = "";
		    TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		    simOperator = telephonyManager.getNetworkOperator();
		    if (simOperator != null && simOperator.length() >= 3) mcc = Integer.parseInt(simOperator.substring(0, 3));
		} catch (Exception ex) {
			mcc = 0; // 국가를 알 수 없는 경우, 해외 유저로 간주
		}
		return (mcc == 450);
	}
}
