/*
 * Settings screen that edits two values kept in the "common" preferences: the browser home URL,
 * received as the HOME_URL intent extra and saved under WEB_HOME_URL, and the text divider saved
 * under TEXT_DIVIDER. Both fields save on every text change through TextWatchers, so there is no
 * separate save step. Tapping a field makes it focusable, selects its text and opens the keyboard,
 * and Enter in the URL field only hides the keyboard. The screen also shows divider help as a
 * toast and opens the privacy policy page in a browser.
 */
package com.welderio.webdownload;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welderio.webdownload.network.AdBaseActivity;
import com.welderio.webdownload.util.DebugLog;

public class ActivitySetting extends AdBaseActivity {
	// ------------------
	// 멤버 변수
	// ------------------
	private String homeUrl = null;
	private String textDivider = null;
	private EditText homeUrlEdit, textDividerEdit;
	private TextView dividerLinesView;
	private InputMethodManager imm;

	// ------------------
	// 내부 함수
	// ------------------
	private void loadTextDivider() {
		SharedPreferences pref = getSharedPreferences("common", MODE_PRIVATE);
		// The default is two newline characters when nothing has been saved yet.
		textDivider = pref.getString("TEXT_DIVIDER", "\n\n");
	}

	private void saveHomeUrl() {
		SharedPreferences pref;
		SharedPreferences.Editor edit;
		
		pref = getSharedPreferences("common", MODE_PRIVATE);
		edit = pref.edit();
		edit.putString("WEB_HOME_URL", homeUrl);
		edit.commit();
	}

	private void updateTextDivider() {
		// Each "\n" becomes the two characters "KR", so the length grows by one per newline and
		// the difference is the newline count; adding one gives the line count. For the default
		// "\n\n" that is 4 - 2 + 1 = 3.
		int lines = textDivider.replace("\n", "KR").length() - textDivider.length() + 1;
		dividerLinesView.setText(lines + " Lines");
		
		// SharedPreference에 저장
		SharedPreferences pref = getSharedPreferences("common", MODE_PRIVATE);
		// The divider is written back on every call, including the first call from onCreate.
		SharedPreferences.Editor edit = pref.edit();
		edit.putString("TEXT_DIVIDER", textDivider);
		edit.commit();
	}
	
	// ------------------
	// 라이프 사이클에서 호출되는 함수
	// ------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		
		loadTextDivider();
		
		imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		
		// 변수 초기화
		Intent res = getIntent();
		homeUrl = res.getStringExtra("HOME_URL");
		homeUrlEdit = (EditText)findViewById(R.id.edt_home_url);
		textDividerEdit = (EditText)findViewById(R.id.edt_text_divider);
		dividerLinesView = (TextView)findViewById(R.id.txt_divider_lines);
		homeUrlEdit.setText(homeUrl);
		textDividerEdit.setText(textDivider);
		// The text is set before the watchers are attached below, so these setText calls do not
		// trigger a save; updateTextDivider is called directly to show the count.
		updateTextDivider();
		
		View.OnKeyListener keyListener = new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Enter is consumed on both the down and the up event, so it never reaches the
				// field; the keyboard is hidden only on the up event.
				if (keyCode == KeyEvent.KEYCODE_ENTER) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
					}
					return true;
				}
				
				return false;
			}
		};
		
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DebugLog.log("TEST", "onClick - WebView Edit");
				EditText tmp = (EditText) v;
				// Once a field has been made focusable, later clicks return here and leave normal
				// editing to the field.
				if (tmp.isFocusable()) return;
				tmp.setFocusable(true);
				tmp.setFocusableInTouchMode(true);
				tmp.requestFocus();
				tmp.setSelection(0, tmp.getText().toString().length());
				imm.showSoftInput(tmp, 0);
			}
		};

		homeUrlEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				String url = s.toString().trim();
				if (url.length() > 0) {
					if (url.indexOf("://") < 0)
						homeUrl = "http://" + url;
					else
						homeUrl = url;
					saveHomeUrl();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});

		homeUrlEdit.setOnKeyListener(keyListener);
		homeUrlEdit.setOnClickListener(clickListener);

		textDividerEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				// The divider is saved untrimmed, and an empty divider counts as 1 line.
				textDivider = s.toString();
				updateTextDivider();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
			
			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2, int arg3) {}
		});
		
		textDividerEdit.setOnClickListener(clickListener);
		
		// 텍스트 구분자 설명
		findViewById(R.id.btn_divider_help).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Toast.makeText(ActivitySetting.this, R.string.help_text_divider, Toast.LENGTH_LONG).show();
			}
		});
		
		// 개인 정보 보호 정책
		TextView txtPrivacy = (TextView)findViewById(R.id.txt_privacy_policy);
		txtPrivacy.setPaintFlags(txtPrivacy.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		txtPrivacy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String url = "http://203.0.113.10:3000/public_privacy_policy.html";
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});
	}
	
	@Override
	protected int getBannerType() {
		// This value is passed as the banner type when AdBaseActivity reports an AdMob click.
		return 0;
	}
}
