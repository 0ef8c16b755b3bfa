/*
 * Shows a rotating banner inside a FrameLayout chosen by the subclass, switching between an AdMob
 * AdView and a self banner image according to the slots in an AdConfig. A subclass calls
 * initConfig with the container id and the config file, then loadConfig, which picks the first
 * slot, adds a grey placeholder and calls scheduleAd. Each MSG_ROTATE_AD message on the handler
 * then runs rotateSlot, which hides the old network's view and schedules the next one. Views are
 * hidden and reused between slots and are only destroyed on release or destroy. Pause and resume
 * stop and restart the timer and AdMob refresh, and on creation the user is reported through
 * StatsReporter.
 */
package com.welderio.webdownload.network;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.welderio.webdownload.listener.UpdateListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public abstract class AdBaseActivity extends AppCompatActivity {
	// --------------------------
	// ** 상태 관리용 변수들
	// --------------------------
	public static final String APP_DIR = Environment.getExternalStorageDirectory() + File.separator + "WebDownload";
	public static final String RANDOM_DIR = APP_DIR + File.separator + "random";
	
	/**
	 * These are handler message codes. MSG_ROTATE_AD is the rotation timer, and it is removed
	 * before each re-arm so only one is pending.
	 */
	private static final int MSG_ROTATE_AD = 256;
	private static final int MSG_AD_LOAD_FINISHED = 257;
	private static final int MSG_AD_NEXT = 258;
	
	/**
	 * The flag is static, so MobileAds is initialised once per process however many subclasses are
	 * created.
	 */
	private static boolean adSdkInitialized = false;
	private boolean configLoaded;
	protected StatsReporter adLoader;
	
	// --------------------------
	// ** 광고 SDK 관련 변수들
	// --------------------------
	private AdView adView = null;
	/**
	 * This is the id of the FrameLayout that receives the placeholder and the ad views. initConfig
	 * sets it, and it must be set before any ad is shown.
	 */
	private int containerId;
	private ImageView selfBannerView = null;
	private AdMobListener adListener = null;
	private SelfBannerClickListener selfBannerController = null;
	
	private AdConfig adConfig = null;
	private AdSlot currentSlot = null;
	/**
	 * Counts network switches in rotateSlot; at 10 it requests garbage collection and starts again
	 * from zero.
	 */
	private int showCount = 0;
	/**
	 * Kept so that a config reload handled while paused can pause the newly shown ad again.
	 */
	private boolean paused = false;

	private TextView placeholderView = null;
	/**
	 * Holds the last view raised by bringAdToFront, so the same view is not raised twice.
	 */
	private View frontView = null;
	private int adImpressions = 0;
	
	protected abstract int getBannerType();
	
	// --------------------------
	// ** 광고 회전 처리 관련 구현부
	// --------------------------
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// MSG_AD_LOAD_FINISHED re-reads the config file, hides the current ad without
			// destroying it and restarts rotation from the reloaded slots.
			switch (msg.what) {
			case MSG_ROTATE_AD:
				rotateSlot();
				break;
				
			case MSG_AD_LOAD_FINISHED:
				// reload clears the slot list first; if it fails the list stays empty and
				// loadConfig falls back to its default AdMob slot.
				configLoaded = adConfig.reload();
				handler.removeMessages(MSG_ROTATE_AD);
				refreshAd(false);
				loadConfig();
				if (paused)
					pauseAd();
				break;
			}
		}
	};
	
	private void scheduleAd() {
		// The timer is armed before the ad is shown, using displayTime in seconds times 1000, so
		// 60 gives 60000 ms. A network other than 4 or 100 shows nothing but still rotates when
		// the timer fires.
		if (currentSlot == null) return;
		
		handler.removeMessages(MSG_ROTATE_AD);
	    handler.sendEmptyMessageDelayed(MSG_ROTATE_AD, currentSlot.displayTime * 1000);
		switch (currentSlot.network) {
		case 4:	// AdMob
			showAdMobBanner();
			break;
		case 100:	// 자체 광고
			showSelfBanner();
			break;
		}
	}

	private boolean showAdMobBanner() {
		// An existing AdView is reused: its impression timer is cleared, the failure period takes
		// the new slot's clearTime and refresh handling is turned back on.
		if (adView != null) {
		    adListener.resetTimer();
		    adListener.setAdPeriod(currentSlot.clearTime);
		    adListener.enableRefresh(true);
		    
			adView.setVisibility(View.VISIBLE);
			adView.resume();
			bringAdToFront(adView);
			return true;
		}
		
		FrameLayout adContainer = (FrameLayout)findViewById(containerId);
		
		// On the first AdMob slot the view is built with the unit id from the config, and it stays
		// in the container until hideAdMob removes it.
		adView = new AdView(this);
		adView.setAdSize(AdSize.BANNER);
		
		String adUnitId = adConfig.admobUnitId;
		adView.setAdUnitId(adUnitId);
		
		adListener = new AdMobListener(currentSlot.clearTime);
		adListener.enableRefresh(true);
		adView.setAdListener(adListener);
		
		adView.setVisibility(View.VISIBLE);
		adContainer.addView(adView);
		
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		bringAdToFront(adView);
		return true;
	}

	private boolean showSelfBanner() {
		if (selfBannerView != null) {
			selfBannerController.reset();
			selfBannerController.setVisible(true);
			selfBannerView.setVisibility(View.VISIBLE);
			bringAdToFront(selfBannerView);
			return true;
		}
		
		File imageFile = getFileStreamPath("self_banner.png");
		// Without a self URL, or without the image file in app storage, nothing is shown. When
		// another slot exists, rotation happens at once instead of waiting out displayTime.
		// selfBannerView stays null, so the next self slot tries again.
		if (adConfig.selfUrl == null || !imageFile.exists()) {
			if (adConfig.getSlotCount() > 1) {
				handler.removeMessages(MSG_ROTATE_AD);
			    handler.sendEmptyMessage(MSG_ROTATE_AD);
			}
			return false;
		}
		
		FrameLayout adContainer = (FrameLayout)findViewById(containerId);

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		Bitmap image = null;
		try {
			FileInputStream in = openFileInput("self_banner.png");
			image = BitmapFactory.decodeStream(in);
			in.close();
		} catch (FileNotFoundException fe) {
			fe.printStackTrace();
		} catch (IOException ie) {
			ie.printStackTrace();
		}
		
		// An image that cannot be decoded is handled the same way as a missing file.
		if (image == null) {
			if (adConfig.getSlotCount() > 1) {
				handler.removeMessages(MSG_ROTATE_AD);
			    handler.sendEmptyMessage(MSG_ROTATE_AD);
			}
			return false;
		}
		
		selfBannerView = new ImageView(this);
		selfBannerView.setLayoutParams(params);
		selfBannerView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		selfBannerView.setImageBitmap(image);
		
		// The controller outlives view rebuilds, and the times given here are not stored because
		// bind keeps only the activity.
		if (selfBannerController == null) {
			selfBannerController = new SelfBannerClickListener(currentSlot.clearTime, currentSlot.displayTime, AdBaseActivity.this);
		} else {
			selfBannerController.reset();
		}
		selfBannerController.setVisible(true);
		
		selfBannerView.setOnClickListener(selfBannerController);
		selfBannerView.setVisibility(View.VISIBLE);
		adContainer.addView(selfBannerView);
		
		bringAdToFront(selfBannerView);
		return true;
	}
	
	private void showPlaceholder() {
		FrameLayout adContainer = (FrameLayout)findViewById(containerId);
		// The placeholder is created once and never removed here, so later loadConfig calls reuse
		// it; bringAdToFront raises it just below the ad view.
		if (placeholderView == null) {
			placeholderView = new TextView(AdBaseActivity.this);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			placeholderView.setBackgroundColor(0xFF808080);
			placeholderView.setLayoutParams(params);
			placeholderView.setVisibility(View.VISIBLE);
			adContainer.addView(placeholderView);
		}
	}
	
	private void initAdSdk() {
		if (!adSdkInitialized) {
			adSdkInitialized = true;
			MobileAds.initialize(this, "ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
		}
	}
	
	// **
	// ** 당일 최초 실행 여부를 Shared Preference에 기록하고, 최초 실행이라면 true를 반환
	// **
	private boolean recordToday() {
		// The date uses the default time zone and is compared with TODAY in the "common"
		// preferences. The first call on a new date returns true and records that date, and later
		// calls that day return false. An empty saved value on first install also gives true.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date currentDate = new Date();
		String today = dateFormat.format(currentDate);
		boolean firstToday = false;
		
		SharedPreferences pref = getSharedPreferences("common", MODE_PRIVATE);
		String savedDate = pref.getString("TODAY", "");
		if (!today.equals(savedDate)) {
			// 오늘 최초로 실행한 것이므로 SharedPreference에 기록
			firstToday = true;
			SharedPreferences.Editor edit = pref.edit();
			edit.putString("TODAY", today);
			edit.commit();
		}
		
		return firstToday;
	}
	
	private void pauseAd() {
		// Timers are removed even when no slot is active. Only AdMob has pause handling; a self
		// banner just stops rotating.
		handler.removeMessages(MSG_ROTATE_AD);
		handler.removeMessages(MSG_AD_NEXT);
		if (currentSlot == null) return;
		
		switch (currentSlot.network) {
		case 4:	// AdMob
			adView.pause();
			adListener.enableRefresh(false);
			break;
		}
	}

	private void resumeAd() {
		if (currentSlot == null) return;
		
		handler.removeMessages(MSG_ROTATE_AD);
	    // The timer restarts with the full displayTime, not with the time left before the pause.
	    handler.sendEmptyMessageDelayed(MSG_ROTATE_AD, currentSlot.displayTime * 1000);
		switch (currentSlot.network) {
		case 4:	// AdMob
			adView.resume();
			adListener.enableRefresh(true);
			break;

		case 100:	// 자체 광고
			// A self slot whose banner failed to build is skipped right away on resume.
			if (selfBannerView == null && adConfig.getSlotCount() > 1)
			{
				handler.removeMessages(MSG_ROTATE_AD);
				handler.sendEmptyMessage(MSG_ROTATE_AD);
			}
			break;
		}
	}

	//-----------------------------------
	// 공개 메서드
	//-----------------------------------
	protected void releaseAds() {
		try {
			// Clearing currentSlot and the config count makes nextSlot return null until slots are
			// loaded again. Both ad views are removed and destroyed, and any exception is ignored.
			currentSlot = null;
	        if (adConfig != null) adConfig.reset();
	
	        // 광고 완전 정리
	        hideAdMob(true);
	        hideSelfBanner(true);

	        handler.removeMessages(MSG_ROTATE_AD);
	        handler.removeMessages(MSG_AD_LOAD_FINISHED);
	        handler.removeMessages(MSG_AD_NEXT);
		} catch (Exception e) {}
	}
	
	//-----------------------------------
	// 라이프 사이클 관련 메서드
	//-----------------------------------

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adLoader = new StatsReporter(this, new UpdateListener() {
			@Override
			public void onUpdate(int msgId, int notUsed1, int notUsed2, Object object) {
				// Only message id 0 is forwarded, and onServerResult acts only on that id.
				if (msgId == 0) {
					// 서버 응답 처리
					onServerResult(msgId, notUsed1, notUsed2, object);
				}
			}
		});

		File filePath = new File(APP_DIR);
		// Each launch reports the user with flag 0 when APP_DIR exists and 1 when it does not,
		// together with whether this is the first launch today. Both paths make sure RANDOM_DIR
		// exists.
		if (filePath.exists()) {
			adLoader.sendNewUser(0, recordToday());
			
			// random 디렉토리 확인
			File tempDir = new File(RANDOM_DIR);
			if (!tempDir.exists()) {
				// 신규로 random 디렉토리 생성
				tempDir.mkdirs();
			}
		} else {
			adLoader.sendNewUser(1, recordToday());
			
			// random 디렉토리 생성
			File tempDir = new File(RANDOM_DIR);
			tempDir.mkdirs();
		}
	}

	@Override
	protected void onDestroy() {
		// Views are removed and destroyed before the pending messages are cleared and the activity
		// is torn down.
		hideAdMob(true);
		hideSelfBanner(true);
	    handler.removeMessages(MSG_ROTATE_AD);
	    handler.removeMessages(MSG_AD_LOAD_FINISHED);
	    handler.removeMessages(MSG_AD_NEXT);
	    super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The flag is set before pausing, so a reload message handled afterwards knows to pause
		// again.
		paused = true;
		super.onPause();
		pauseAd();
	}

	@Override
	protected void onResume() {
		paused = false;
		super.onResume();
		resumeAd();
	}

	@Override
	protected void onStart() {
		super.onStart();		
	}

	@Override
	protected void onStop() {
		super.onStop();
	}
	
	//-----------------------------------
	// 개별 네트워크 광고 표시를 위한 내부 클래스
	//-----------------------------------
	private class BannerController {
		protected AppCompatActivity activity = null;
		public BannerController(int clearTime, int displayTime, AppCompatActivity activity) {
			bind(clearTime, displayTime, activity);
		}
		
		/**
		 * Only the activity is kept and clearTime and displayTime are ignored; reset and
		 * setVisible below are empty.
		 */
		public void bind(int clearTime, int displayTime, AppCompatActivity activity) {
			this.activity = activity;
		}

		public void reset() {
			
		}
		
		public void setVisible(boolean visible) {
			
		}
	}
	
	private class SelfBannerClickListener extends BannerController implements View.OnClickListener {
		public SelfBannerClickListener(int clearTime, int displayTime, AppCompatActivity activity) {
			super(clearTime, displayTime, activity);
		}

		@Override
		public void onClick(View v) {
			// adConfig.selfUrl is read at click time. When no app can open it or the URL is null,
			// the exception is swallowed and the click does nothing.
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(adConfig.selfUrl));
				activity.startActivity(intent);
			} catch (Exception e) {
				// 브라우저를 실행할 수 없는 경우 반응 없음
			}
		}
	}
	
	private class AdMobListener extends AdListener {
		/**
		 * loaded is the refresh switch set by enableRefresh, shown and shownTime record the last
		 * impression, and adPeriod is in seconds.
		 */
		private boolean loaded = false, shown = false;
		private long shownTime = 0;
		public int adPeriod = 0;
		public AdMobListener(int seconds) {
			adPeriod = seconds;
		}

		@Override
		public void onAdFailedToLoad(int errorCode) {
			super.onAdFailedToLoad(errorCode);
            // Failures are ignored while refresh is disabled. If no impression happened since the
            // last reset, rotation is forced now; otherwise it happens only once adPeriod seconds
            // have passed since the last impression, so adPeriod 20 needs 20000 ms.
            if (!loaded) return;
            if (!shown)
			{
				handler.removeMessages(MSG_ROTATE_AD);
				handler.sendEmptyMessage(MSG_ROTATE_AD);
			} else {
	            // 마지막으로 노출된 이후 adPeriod에 해당하는 시간이 지났다면 광고 기간이 지난 것으로 판단
	            if (Math.abs((int)(System.currentTimeMillis() - shownTime)) >= adPeriod * 1000) {
	                // 다음 광고로 넘긴다.
	    			handler.removeMessages(MSG_ROTATE_AD);
	    		    handler.sendEmptyMessage(MSG_ROTATE_AD);
	    		}
	        }
		}
		
		public void setAdPeriod(int seconds) {
		    adPeriod = seconds;
		}

		@Override
		public void onAdImpression() {
			super.onAdImpression();
			
			// Impressions are counted, and the AdView is raised only while refresh is enabled. The
			// time of this impression feeds the failure check.
			++adImpressions;
			if (loaded) bringAdToFront(adView);
            shown = true;
            shownTime = System.currentTimeMillis();
		}
		
		@Override
		public void onAdClicked() {
			super.onAdClicked();
            // Reports the click with type 2 and the subclass's banner type.
            adLoader.sendAdClick(2, getBannerType());
		}
		
		public void resetTimer() {
		    shown = false;
		    shownTime = 0;
		}
		
		public void enableRefresh(boolean flag) {
		    loaded = flag;
		}
	}
	
	//-----------------------------------
	// 광고 네트워크 엔진 처리를 위해 클라이언트가 호출하는 메서드들
	//-----------------------------------
	public void loadConfig() {
	    // Requires initConfig first. An empty config gets one AdMob slot with period 30, clearTime
	    // 20 and displayTime 60.
	    if (adConfig == null) return;
	    
        if (adConfig.getSlotCount() <= 0) {
            // 광고 정보가 불러오기를 실패한 상태라면 기본 AdMob 정보로 기본 광고 세팅
            adConfig.addSlot(new AdSlot(4, 30, 20, 60));
        }
        currentSlot = adConfig.nextSlot();
        showPlaceholder();
        scheduleAd();
	}
	
	public void rotateSlot() {
        try {
            AdSlot slot = adConfig.nextSlot();
            if (slot == null) return;
            // When the next slot uses the same network, the current ad and currentSlot stay as
            // they are, and only the timer is armed for the next slot's display time.
            if (slot.network == currentSlot.network) {
                handler.removeMessages(MSG_ROTATE_AD);
                handler.sendEmptyMessageDelayed(MSG_ROTATE_AD, slot.displayTime * 1000);
                return;
            }

            showCount++;
            if (showCount >= 10) {
                System.gc();
                showCount = 0;
            }
            
            // The old ad is hidden but kept, so switching back to its network reuses the view.
            // currentSlot must still hold the old slot here so that refreshAd picks the right
            // view.
            refreshAd(false);
            currentSlot = slot;
            scheduleAd();
        } catch (NullPointerException ne) {
			ne.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	// =====================================================
	// 광고 SDK 관리를 위한 메서드들
	// =====================================================
	private void hideSelfBanner(boolean remove) {
		// With remove false the view only becomes GONE and stays in the container for reuse.
		if (selfBannerView == null) return;
		selfBannerView.setVisibility(View.GONE);

		if (selfBannerController != null)
			selfBannerController.setVisible(false);

		// As with AdMob, a removed view is rebuilt by the next self-banner show.
		if (remove) {
			FrameLayout adContainer = (FrameLayout)findViewById(containerId);
			adContainer.removeView(selfBannerView);
			selfBannerView = null;
		}
	}
	
	private void hideAdMob(boolean remove) {
		// With remove false the view is paused and hidden but kept. With remove true it is also
		// detached and destroyed, so the next AdMob slot builds a new one.
		if (adView == null) return;
	    adView.pause();
		adView.setVisibility(View.GONE);
		adListener.enableRefresh(false);
		
		if (remove) {
			FrameLayout adContainer = (FrameLayout)findViewById(containerId);
			adContainer.removeView(adView);
			adView.destroy();
			adView = null;
		}
	}
	
	public void initConfig(int containerLayoutId, String configFile) {
	    // AdMob 초기화
	    initAdSdk();
	
	    // 광고 설정 정보 불러오기
	    containerId = containerLayoutId;
	    adConfig = new AdConfig();
	    // The AD_ITEM tag marks slot lines in the file. The result of load is ignored here, and an
	    // empty config is handled later by loadConfig.
	    adConfig.load(this, configFile, "AD_ITEM");
	}
	
	private void refreshAd(boolean remove) {
		// Hides whichever network the current slot uses and stops the rotation timer; callers arm
		// the next timer themselves.
		if (currentSlot == null) return;
	    handler.removeMessages(MSG_ROTATE_AD);
	    
		switch (currentSlot.network) {
		case 4:	// AdMob
			hideAdMob(remove);
			break;
		case 100:	// 자체 광고
			hideSelfBanner(remove);
			break;
		}
	}

	private void bringAdToFront(View view) {
		if (view == null) return;
		if (frontView == view) return;
		frontView = view;
		
		// The placeholder is raised first and the ad last, so the ad ends up on top of it.
		if (placeholderView != null)
			placeholderView.bringToFront();
		frontView.bringToFront();
	}
	
	//=====================================================
	// HTTP 통신에 관련된 처리 구현부
	//=====================================================
	private void onServerResult(int resultCode, int notUsed1, int notUsed2, Object object) {
		if (resultCode == 0) {
			JSONObject json = null;
			String result = null;
			try {
				json = new JSONObject((String)object);
				// The reply must be a JSON string with result 1. Anything else, including a parse
				// error or an object that is not a String, is ignored.
				if (json.getInt("result") != 1) return;
				result = json.getJSONObject("data").getString("ad_data");
				saveServerData(result);
			} catch (Exception e) {}
		}
	}
	
	private void saveServerData(String result) {
		if (result == null) return;
		if (result.length() <= 0) return;

		File file = null;
		FileOutputStream out = null;
		try {
			file = getFileStreamPath("serverdata.txt");
			if (file.exists()) file.delete();
			
			// Key=value pairs joined by & become one "key value" line each, so "a=1&b=2" becomes
			// the lines "a 1" and "b 2", the same line form AdConfig.load reads.
			result = result.replace("&", "\n");
			result = result.replace("=", " ");
			out = openFileOutput("serverdata.txt", AdBaseActivity.MODE_PRIVATE);
			out.write(result.getBytes());
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) out.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
