/*
 * Runs a step-by-step wizard that saves web content: browse to a page, choose page mode and
 * content type, filter images or pick text, name the output, then write files, a ZIP/WTZ archive
 * or a text file. One main-thread Handler joins the parts together. WebView clients post
 * MSG_FINISH_LOADING when a page finishes. The handler injects JavaScript to pull the page HTML.
 * MSG_RECEIVE_HTML brings that HTML back and hands it to whichever panel matches the current step.
 * Each panel is an inner class sharing the activity's fields: step, previousStep, currentUrl,
 * loadTimeout, the progress dialog and the single DownloadWebView. A panel must be shown through
 * showStep before its WebView client is installed.
 */
package com.welderio.webdownload;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.welderio.webdownload.archive.ArchiveParser;
import com.welderio.webdownload.archive.BigTagFinder;
import com.welderio.webdownload.archive.HtmlTextParser;
import com.welderio.webdownload.archive.PageArchiver;
import com.welderio.webdownload.listener.DownloadCallback;
import com.welderio.webdownload.listener.StatusListener;
import com.welderio.webdownload.parser.HtmlNode;
import com.welderio.webdownload.parser.ImageResource;
import com.welderio.webdownload.parser.NodeState;
import com.welderio.webdownload.network.AdBaseActivity;
import com.welderio.webdownload.util.DebugLog;
import com.welderio.webdownload.util.FileUtils;
import com.welderio.webdownload.util.ViewUtils;
import com.welderio.webdownload.util.ZipWriter;
import com.welderio.webdownload.widget.ConditionListAdapter;
import com.welderio.webdownload.widget.DownloadWebView;
import com.welderio.webdownload.widget.IconButton;
import com.welderio.webdownload.widget.SafeCheckBox;
import com.welderio.webdownload.widget.TagTextListAdapter;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Vector;
import java.util.regex.Pattern;

/**
 * Relies on AdBaseActivity for APP_DIR, RANDOM_DIR, adLoader, initConfig, loadConfig and
 * releaseAds. The wizard panels are inner classes that read this activity's fields directly.
 */
public class ActivityMain   extends AdBaseActivity {
	// Handler message codes
	private static final int MSG_NEXT_STEP = 100;
	/**
	 * Posted by every WebViewClient onPageFinished in this class, and posted by hand in
	 * single-page mode, where the page is already loaded. arg1 is 0 when the finished URL equals
	 * the view's fail URL and 1 otherwise. The URL is under data key "URL".
	 */
	private static final int MSG_FINISH_LOADING = 101;
	/**
	 * Carries page HTML under data key "HTML". What is done with it depends only on the current
	 * step.
	 */
	static final int MSG_RECEIVE_HTML = 102;
	/**
	 * Each handling saves one image and re-posts this code, so a long image list is worked through
	 * one message at a time and other messages can run between images.
	 */
	private static final int MSG_MOVE_IMAGE = 110;
	/**
	 * Handled by SavePanel.finishSave, so ending a save always happens on a later handler turn,
	 * after the log line that triggered it.
	 */
	private static final int MSG_FINISH_SAVE = 199;

	/**
	 * The first storage permission request; a denial here may lead to a single retry under the
	 * code below.
	 */
	private static final int REQUEST_PERMISSION = 512;
	/**
	 * Used only for the retry offered from the rationale dialog; a denial under this code closes
	 * the activity.
	 */
	private static final int REQUEST_PERMISSION_RETRY = 513;

	private ArchiveParser helper;
	private InputMethodManager inputMethod;
    /**
     * Archiver for the FILTER-step analysis; it is non-null only between startImageAnalysis and
     * its onFinished, and MSG_FINISH_LOADING is routed to it while inDownloading is set.
     */
    private PageArchiver downloader;
    private WebPanel webPanel;
    private PagePanel pagePanel;
    private FilterPanel filterPanel;
    private TextPanel textPanel;
    private NamePanel namePanel;
    private SavePanel savePanel;
    /**
     * step is the panel now shown. previousStep is the panel shown before the last transition.
     * showStep reads previousStep to decide whether ads are set up or released, and whether the
     * text panel re-analyses.
     */
    private Step step = Step.WEB;
    private Step previousStep = Step.WEB;

	/**
	 * Scratch folder for downloaded page resources. resumeAd empties it, finishSave clears it, and
	 * leaving from the WEB step clears it.
	 */
	private final String cacheDir = APP_DIR + File.separator + "cache-435ag264gs53";
	private final String cachePath = cacheDir + File.separator + "archive53533255546";

	/**
	 * Folder the FILTER analysis downloads into: cacheDir, with "/<startPage>" appended in
	 * multiple-page mode.
	 */
	private String filePath;
	/**
	 * Milliseconds passed to loadUrlWithDelay. The waiting spinner sets it to seconds * 1000 +
	 * 500, so the default of 500 matches a zero-second wait.
	 */
	private int loadTimeout = 500;

	private Button prevButton;
	private Button nextButton;
	
    /**
     * URL the last FILTER analysis ran on. refreshAd compares it with initAdSdk() to skip
     * repeating the analysis. It becomes null after a cancel or connection error, which forces a
     * rerun. It becomes "" when returning to WEB.
     */
    private String currentUrl;
    /**
     * Shared by the panels whose Next state drives the Next button; SavePanel gets null instead.
     */
    private DownloadCallback nextListener;
	private BasePanel currentPanel = null;

	private Toast toast = null;

	private String html = null;
	/**
	 * inAnalyzingUrl is true from resumeAd until the analysis ends, is cancelled or fails, so page
	 * loads outside an analysis are ignored on FILTER. inDownloading is true while the
	 * PageArchiver runs, so its loads go to it and do not trigger a new HTML grab.
	 */
	private boolean inDownloading = false;
	private boolean inAnalyzingUrl = false;

	private ProgressDialog progressDialog = null;

	/**
	 * Created during activity construction on the main thread, so every message below runs on the
	 * UI thread and may touch views. Message handling depends on step at the time the message is
	 * taken, not when it was posted.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			DebugLog.log("TEST", "handleMessage(" + msg.what + ") " + String.valueOf(step));

			switch (msg.what) {
				// Sent by the web panel's save button; it advances the wizard exactly as the Next
				// button does.
				case MSG_NEXT_STEP:
					refreshAd(true);
					break;

				case MSG_FINISH_LOADING:
					switch (step) {
						// FILTER handles a finished load in four ways. Loads outside an analysis
						// are dropped. Loads during archiving belong to the archiver. A failed
						// load aborts with an error dialog. A successful load requests the body
						// HTML, which comes back as MSG_RECEIVE_HTML and starts
						// startImageAnalysis.
						case FILTER:
							if (!inAnalyzingUrl) {
								return;
							}

							if (inDownloading) {
								downloader.onPageFinished(null, msg.getData().getString("URL"));
								break;
							}

							if (msg.arg1 == 0) {
								showConnectionError(msg.getData().getString("URL"));
								return;
							}

							saveServerData("body");
							break;

						// Text analysis only needs the body markup; analyzeHtml runs when the HTML
						// message arrives.
						case TEXT:
							saveServerData("body");
							break;

						case SAVE:
							if (!savePanel.isRunning()) {
								return;
							}

							// A failed page load skips that page and moves on to the next one.
							// Loads while the archiver runs are its own, failed or not.
							if (msg.arg1 == 0 && savePanel.getDownloader() == null) {
								savePanel.advance();
								break;
							}

							// For HTML content the inner HTML of the html element is taken, which
							// includes head and body; onHtmlReceived wraps it back in html tags.
							if (pagePanel.getPageType() == ContentType.HTML) {
								saveServerData("html");
								break;
							}

							// Without an archiver running, the body is fetched for text pages and
							// for image pages after the first. onHtmlReceived then creates
							// htmlDownloader, and the loads it triggers reach the branch below.
							if (savePanel.getDownloader() == null) {
								saveServerData("body");
								break;
							}

							savePanel.getDownloader().onPageFinished(webPanel.getWebView(), msg.getData().getString("URL"));
							break;

						default:
							break;
					}
					break;

				case MSG_RECEIVE_HTML:
					// Kept in a field so startImageAnalysis can pass it to the PageArchiver.
					html = msg.getData().getString("HTML");

					switch (step) {
						case FILTER:
							startImageAnalysis();
							break;

						case TEXT:
							textPanel.analyzeHtml(html);
							break;

						case SAVE:
							savePanel.onHtmlReceived(html);
							break;

						default:
							break;
					}
					break;

				case MSG_MOVE_IMAGE:
					savePanel.saveNextImage();
					break;

				case MSG_FINISH_SAVE:
					savePanel.finishSave();
					break;

				default:
					break;
			}
		}
	};

    /**
     * Returns the ordinal of the current step, WEB 0 through SAVE 5, so reordering the Step enum
     * changes the banner type reported.
     */
    @Override
    protected int getBannerType() {
	    return step.ordinal();
    }

	/**
	 * Installs a client that turns each finished load into MSG_FINISH_LOADING, then starts the
	 * first analysis load. In single mode the WebView already shows the page, so a success message
	 * for currentUrl is posted without loading. In multiple mode the built page URL is loaded
	 * after loadTimeout.
	 */
	private void startLoading() {
		webPanel.getWebView().setClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				Message msg = new Message();
				msg.what = MSG_FINISH_LOADING;
				msg.getData().putString("URL", url);
				// A load that ended on the view's fail URL is reported with arg1 0, which the
				// FILTER branch shows as a connection error.
				msg.arg1 = (url.equals(((DownloadWebView) view).getFailUrl()) ? 0 : 1);
				handler.sendMessage(msg);
			}
		}, false);

		if (pagePanel.getPageMode() == PageMode.SINGLE) {
			Message msg = new Message();
			msg.what = MSG_FINISH_LOADING;
			msg.getData().putString("URL", currentUrl);
			msg.arg1 = 1;
			handler.sendMessage(msg);
		} else {
			webPanel.getWebView().loadUrlWithDelay(currentUrl, loadTimeout);
		}
	}

	/**
	 * 768 is the request code the web panel uses to open ActivitySetting; coming back re-reads its
	 * stored home URL. The result code is not checked, so returning without saving still reloads.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if (requestCode == 768) {
			webPanel.reloadPrefs();
		}
		
	}

	@Override
	public void onBackPressed() {
		if (step == Step.WEB) {
			if (webPanel.getWebView().canGoBack()) {
				webPanel.getWebView().goBack();
				return;
			}

			// Leaving the app from the browser step also removes the scratch downloads in
			// cacheDir.
			FileUtils.deleteFiles(new File(cacheDir), false);
			super.onBackPressed();
		} else {
			// Back from any wizard step returns straight to WEB, not one step back. previousStep
			// is set first so showStep releases ads and resets every panel. During a running save
			// the user must confirm, and confirming cancels the save before the switch.
			previousStep = step;
			if (step == Step.SAVE && savePanel.isRunning()) {
				showChoiceDialog(R.string.cancel_to_save, 0, R.string.question_cancel_download, R.string.no, R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        savePanel.cancel();
                        step = Step.WEB;
                        showStep(step);
                    }
                });
			} else {
				step = Step.WEB;
				showStep(step);
			}
		}
	}

	/**
	 * The panels are built after setContentView because each BasePanel constructor calls
	 * bindViews, which looks up views in this layout. The bridge is added after the web panel
	 * exists. showStep(WEB) runs before loadUrl so the web panel is visible when loadUrl reports
	 * its Next state.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.activity_main);

		inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);	
		
		nextButton = (Button) findViewById(R.id.btn_next);
		prevButton = (Button) findViewById(R.id.btn_prev);
		
		// Next stays disabled until a panel reports through nextListener that it may advance.
		nextButton.setEnabled(false);
		// Previous goes one step back through pauseAd.
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pauseAd();
			}
		});

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean pass = true;
				
				// On the name step the name is checked first, with a message, so an empty or
				// existing name never reaches the transition.
				if (step == Step.NAME) {
					pass = namePanel.validateName(true);
				}

				if (pass) {
					refreshAd(true);
				}				
			}
		});
		
		// Each panel's visibleListener calls this, and only the panel on screen gets through, so
		// Next reflects the current panel alone.
		nextListener = new DownloadCallback() {
            @Override
            public void onResult(boolean success, Object obj) {
				DebugLog.log("TEST", "NEXT LISTENER : " + success);
                nextButton.setEnabled(success);
            }
        };

		webPanel = new WebPanel(this, nextListener);
		pagePanel = new PagePanel(this, nextListener);
		filterPanel = new FilterPanel(this, nextListener);
		textPanel = new TextPanel(this, nextListener);
		namePanel = new NamePanel(this, nextListener);
        // SavePanel gets no listener; its visibleListener then ignores every result, and the
        // navigator is hidden on that step anyway.
        savePanel = new SavePanel(this, null);

		// Registered as "Android", the object name the script built in saveServerData calls to
		// send page HTML back.
		JsBridge bridge = new JsBridge(handler);
		
		webPanel.addJavascriptBridge(bridge, "Android");
		
		step = Step.WEB;
		showStep(step);
		
		// Starts the browser at the last page saved by saveHomeUrl, or at a locale default when
		// none is stored.
		webPanel.loadUrl(showPlaceholder());

		File dir = new File(APP_DIR);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		// The storage permissions are needed to write under APP_DIR; the answer arrives in
		// onRequestPermissionsResult with REQUEST_PERMISSION.
		ViewUtils.requestPermissions(this,
				new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
				REQUEST_PERMISSION);
	}

	/**
	 * Any denied permission counts as failure, while an empty result array counts as success
	 * because the check loop never runs. On the first request, if Android will not show a
	 * rationale, the user is sent to system settings and the activity closes on confirm or cancel.
	 * Otherwise one retry is offered. A denial on the retry closes the activity.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (requestCode == REQUEST_PERMISSION) {
			boolean success = true;

			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					success = false;
					break;
				}
			}

			if (!success) {
				if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

					builder.setTitle(R.string.required_permissions);
					builder.setMessage(R.string.system_setting_for_permission);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});

					builder.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

					builder.create().show();
				} else {
					// Otherwise the user may retry once with REQUEST_PERMISSION_RETRY.
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

					builder.setTitle(R.string.required_permissions);
					builder.setMessage(R.string.question_permissions_retry);
					builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							finish();
						}
					});

					builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

					builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ViewUtils.requestPermissions(ActivityMain.this,
									new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
									REQUEST_PERMISSION_RETRY);
						}
					});

					builder.create().show();
				}
			}
		} else if (requestCode == REQUEST_PERMISSION_RETRY) {
			boolean success = true;

			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
					success = false;
					break;
				}
			}

			if (!success) {
				finish();
			}
		}
	}

	/**
	 * Rechecked on every resume, so installing or removing the viewer app while away swaps the
	 * store button and the open-in-viewer button on the save screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (getPackageManager().getLaunchIntentForPackage("com.welderio.tiviewer") == null) {
			findViewById(R.id.btn_save_go_market).setVisibility(View.VISIBLE);
			findViewById(R.id.btn_save_show_viewer).setVisibility(View.GONE);
		} else {
			findViewById(R.id.btn_save_go_market).setVisibility(View.GONE);
			findViewById(R.id.btn_save_show_viewer).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dismisses and forgets the progress dialog if it is showing. It is called when text analysis
	 * finishes and when a random page list has loaded.
	 */
	private void scheduleAd() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	/**
	 * Starts downloading and measuring the resources of currentUrl into filePath, using the HTML
	 * just received. onMessage refreshes the filter grid as items arrive. onFinished hands the
	 * final list to the filter panel. It then detaches the WebView client and reloads the
	 * browser's page so the WebView is back to normal.
	 */
	private void startImageAnalysis() {
		inDownloading = true;
		downloader = new PageArchiver(this, currentUrl, html, webPanel.getWebView());
		downloader.start(filePath, false, null, new StatusListener() {
			@Override
			public void onFinished(boolean isCancel) {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

				try {
					if (progressDialog != null && progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				} catch (Exception e) {
				}

				// In multiple mode a completed analysis lets filter changes drive Next again. A
				// cancelled one keeps Next disabled, so a half-analysed page cannot be saved.
				if (pagePanel.getPageMode() != PageMode.SINGLE) {
					filterPanel.setAutoNext(!isCancel);

					if (isCancel) {
						nextButton.setEnabled(false);
					}
				}

				filterPanel.setImages(downloader.getItems());
				downloader = null;
				inAnalyzingUrl = false;
				inDownloading = false;
				// Detaching the client before restartWeb keeps the reload from being reported as
				// another analysis load.
				webPanel.getWebView().setWebViewClient(null);
				webPanel.restartWeb();
			}

			@Override
			public void onMessage(int position, int total, String item, String totalSize) {
				try {
					// Percent of items done, counting the current one: position 1 of total 4 gives
					// 2 * 100 / 4 = 50. Any exception here is swallowed, including division by a
					// zero total and a dialog already dismissed.
					progressDialog.setMessage("Downloading ( " + (position + 1) * 100 / total + "% )  ...");
					filterPanel.setImages(downloader.getItems());
				} catch (Exception e) {
				}
			}

			@Override
			public void onStep(int value) {
			}
		});
	}

	/**
	 * Date text used as the default output name; format yyyy-MM-dd in the default locale.
	 */
	private String getToday() {
		Date today = new Date();
		return new SimpleDateFormat("yyyy-MM-dd").format(today);
	}

	/**
	 * Builds the URL that FILTER or TEXT analysis loads. In multiple mode the replace token in the
	 * template becomes the first random entry or the start page number. For example, a template
	 * ending in "page=###" with start 3 ends in "page=3". In single mode it is the browser's last
	 * finished URL.
	 */
	private String initAdSdk() {
		String url = null;
		
		if (pagePanel.getPageMode() == PageMode.MULTIPLE) {
			String curUrl = pagePanel.getUrl();
			if (pagePanel.isRandomMode()) {
				url = curUrl.replace(pagePanel.getReplaceToken(), pagePanel.getRandomPage(0) + "");
			} else {
				url = curUrl.replace(pagePanel.getReplaceToken(), pagePanel.getStartPage() + "");
			}
		} else {
			url = webPanel.getCurrentUrl();
		}

		return url;
	}

	private String showPlaceholder() {
		SharedPreferences prefs = getSharedPreferences("common", Context.MODE_PRIVATE);		
		String url = prefs.getString("HOME_URL", null);
		
		// An empty stored value is treated like a missing one and replaced with a language-based
		// default.
		if (url == null || url.isEmpty()) {
			if (Locale.getDefault().getLanguage().equals("ko")) {
				url = "http://www.naver.com";
			} else {
				url = "http://www.google.com";
			}
		}
		
		return url;
	}

	/**
	 * Returns true only when a Wi-Fi network is connected. On Marshmallow and later every network
	 * is scanned; earlier versions query the Wi-Fi network type directly. It decides whether a
	 * multi-page image download asks for confirmation first.
	 */
	private boolean recordToday() {
		boolean success = false;
		
		ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			Network[] networks = manager.getAllNetworks();
			
			for (Network net : networks) {
				NetworkInfo info = manager.getNetworkInfo(net);
				
				if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected()) {
					success = true;
					break;
				}
			}
		} else {
			// On older versions getNetworkInfo may return null on devices without Wi-Fi, which
			// would throw here.
			NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			if (info.isConnected()) {
				success = true;
			}
		}

		return success;
	}

	/**
	 * Moves one step back. NAME returns to whichever step led to it: FILTER for images, TEXT for
	 * text, PAGE for HTML, since HTML skips both. WEB and SAVE are left unchanged here, since PAGE
	 * hides Previous and SAVE hides the navigator.
	 */
	private void pauseAd() {
		previousStep = step;
		
		switch (previousStep) {
			case PAGE:			
				step = Step.WEB;
				break;
			case FILTER:
			case TEXT:			
				step = Step.PAGE;
				break;

			case NAME:
				if (pagePanel.getPageType() == ContentType.IMAGE) {
					step = Step.FILTER;
				} else if (pagePanel.getPageType() == ContentType.TEXT) {
					step = Step.TEXT;
				} else {
					step = Step.PAGE;
				}
				break;

			default:
				break;
		}

		showStep(step);	
		// Every step reached backwards goes on with the plain Next label.
		nextButton.setText(R.string.next);
	}

    /**
     * Starts the FILTER analysis. It keeps the screen on and opens a progress dialog, which only
     * single-page mode lets the user cancel. It empties or creates cacheDir. It records the URL to
     * analyse in currentUrl, then startLoading begins the load chain. The flags ensure page loads
     * are treated as analysis loads.
     */
    private void resumeAd() {
		inDownloading = false;
		inAnalyzingUrl = true;
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("preparing...");
		progressDialog.setCanceledOnTouchOutside(false);

		if (pagePanel.getPageMode() == PageMode.SINGLE) {
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (pagePanel.getPageMode() != PageMode.SINGLE) {
						nextButton.setEnabled(false);
						filterPanel.setAutoNext(false);
					}

					// Cancelling stops the archiver and clears currentUrl, so the next entry to
					// FILTER analyses again. It also detaches the WebView client so late page
					// loads are not routed anywhere.
					if (downloader != null) {
						downloader.cancel();
					}

					if (helper != null) {
						helper.cancel();
					}

					inAnalyzingUrl = false;
					currentUrl = null;

					webPanel.getWebView().setWebViewClient(null);
					progressDialog.dismiss();
				}
			});
		} else {
			// Multi-page analysis cannot be cancelled from the dialog; only its completion or a
			// connection error dismisses it.
			progressDialog.setCancelable(false);
		}

		progressDialog.show();

		// Reusing the folder deletes its old contents first, so files from an earlier analysis
		// never mix with the new one.
		filePath = cacheDir;
		File file = new File(filePath);
		if (file.exists()) {
			FileUtils.deleteFiles(file, true);
		} else {
			file.mkdirs();
		}

		// In multiple mode the first page is analysed into a subfolder named after the start page,
		// for example cacheDir + "/3" for start page 3.
		if (pagePanel.getPageMode() == PageMode.MULTIPLE) {
            filePath += File.separator + pagePanel.getStartPage();
        }

		currentUrl = initAdSdk();
		
		startLoading();					
    }

	/**
	 * Opens a dialog the user cannot dismiss; it stays until scheduleAd closes it.
	 */
	private void showProgress(String message) {
		progressDialog = new ProgressDialog(this);
		
		if (message != null) {
			progressDialog.setMessage(message);
		}
		
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void showMessageRes(int messageId) {
		showToast(getResources().getString(messageId), Toast.LENGTH_SHORT);
	}

	/**
	 * Shown when an analysis load ends on the fail URL. It clears the same state a cancel does and
	 * also disables Next. Because currentUrl becomes null, moving to FILTER again retries the
	 * analysis.
	 */
	private void showConnectionError(String url) {
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		if (progressDialog !=  null) {
			progressDialog.dismiss();
		}

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		
		builder.setTitle("Internet error");		
		builder.setMessage(url + "\n\n" +  getResources().getString(R.string.connection_fail_address_above));
		builder.setPositiveButton(R.string.confirm, null);

		builder.create().show();

		filterPanel.setAutoNext(false);

		if (downloader != null) {
			downloader.cancel();
		}

		inAnalyzingUrl = false;
		currentUrl = null;
		nextButton.setEnabled(false);
		webPanel.getWebView().setWebViewClient(null);
	}

	/**
	 * Called for every page the browser finishes, so HOME_URL always holds the last page visited.
	 * Null or empty URLs are ignored so the stored value is never blanked.
	 */
	private void saveHomeUrl(String url) {
		if (url != null && !url.isEmpty()) {
			SharedPreferences.Editor editor = getSharedPreferences("common", MODE_PRIVATE).edit();
			editor.putString("HOME_URL", url);
			editor.commit();
		}
	}

	/**
	 * Hides the old panel, picks the new one and sets the navigator. Making a panel visible has
	 * side effects: showing SavePanel starts the save and showing TextPanel may start analysis.
	 * Ads are set up when leaving WEB and released when returning to it. Arriving at WEB resets
	 * every panel and clears currentUrl.
	 */
	private void showStep(Step step) {
		if (currentPanel != null) currentPanel.setPanelVisible(View.GONE);
		
		boolean showNav = true;
		boolean showPrev = true;
		
		switch (step) {
			case WEB:				
				currentPanel = webPanel;
				break;
				
			case PAGE:				
				currentPanel = pagePanel;
				nextButton.setEnabled(true);
				showPrev = false;
				break;

			case FILTER:				
				currentPanel = filterPanel;
				filterPanel.setAutoNext(true);
				break;
			
			case NAME:				
				currentPanel = namePanel;
				break;					
			
			case TEXT:
				currentPanel = textPanel;
				// Text is re-analysed only when arriving from PAGE, so going back from NAME keeps
				// the user's selection.
				if (previousStep == Step.PAGE) {
                	textPanel.analyzeUrl(initAdSdk());
				}
				break;
				
			case SAVE:				
				currentPanel = savePanel;
				showNav = false;
				break;

			default:
				break;
		}

		// Compares against previousStep, so callers must update previousStep before calling;
		// onBackPressed, pauseAd and refreshAd all do.
		if (previousStep != Step.WEB && step == Step.WEB) {
		    releaseAds();
        } else if (previousStep == Step.WEB && step != Step.WEB) {
		    initConfig(R.id.frm_ad, "serverdata.txt");
		    loadConfig();
        }
		
		findViewById(R.id.frm_main).setVisibility(step == Step.WEB ? View.GONE : View.VISIBLE);
		findViewById(R.id.frm_navigator).setVisibility(showNav ? View.VISIBLE : View.GONE);
		prevButton.setVisibility(showPrev ? View.VISIBLE : View.INVISIBLE);
        currentPanel.setPanelVisible(View.VISIBLE);

        if (step == Step.WEB) {
            pagePanel.reset();
            webPanel.reset();
            savePanel.reset();
            filterPanel.reset();
            textPanel.reset();
            namePanel.resetName();
            currentUrl = "";
        }
	}

	/**
	 * Moves one step forward after checking the current panel's input. A failed check shows a
	 * message and returns without changing step. The Next label is "save" unless a branch sets
	 * "next". After the switch, Next is enabled from the new panel's own state. A move onto FILTER
	 * also starts image analysis unless the URL was already analysed.
	 */
	private void refreshAd(boolean next) {
		int nextStr = R.string.save;
		
		previousStep = step;
		
		switch (previousStep) {
			case WEB:
				step = Step.PAGE;
				pagePanel.setUrl(webPanel.getCurrentUrl());
				nextStr = R.string.next;
				break;
				
			case PAGE:
				// Multi-page checks: the template must be http or https and contain the replace
				// token. Random mode needs end > start. Numeric mode needs two numbers with end >
				// start, so start 5 and end 5 is rejected here even though PagePanel.isNextEnabled
				// allows it.
				if (pagePanel.getPageMode() == PageMode.MULTIPLE) {
					String url = pagePanel.getUrl();
					if (!(url.startsWith("http://") || url.startsWith("https://"))) {
						showMessage(R.string.msg_not_http_address_type, Toast.LENGTH_LONG);
						return;
					} else if (url.indexOf(pagePanel.getReplaceToken()) < 0) {
						showToast(String.format(getResources().getString(R.string.msg_replace_word_not_in_multiple_page), pagePanel.getReplaceToken()), Toast.LENGTH_SHORT);
						return;
					}

					if (pagePanel.isRandomMode()) {
						if (pagePanel.getEndPage() <= pagePanel.getStartPage()) {
							showMessage(R.string.error_no_select_random_file, Toast.LENGTH_SHORT);
							return;
						}
					} else {
						if (pagePanel.getStartPage() == -999 || pagePanel.getEndPage() == -999) {
							showMessage(R.string.msg_start_and_end_is_not_number_in_multiple_page, Toast.LENGTH_SHORT);
							return;
						} else if (pagePanel.getEndPage() <= pagePanel.getStartPage()) {
							showMessage(R.string.msg_end_small_then_start_in_multiple_page, Toast.LENGTH_SHORT);
							return;
						}
					}
				} 

				if (pagePanel.getPageType() == ContentType.IMAGE) {
				    // A multi-page image download without Wi-Fi asks first. Answering yes calls
				    // refreshAd(false), which skips this check and proceeds. previousStep has
				    // already become PAGE, but step is unchanged.
				    if (pagePanel.getPageMode() == PageMode.MULTIPLE && next && !recordToday()) {
						showChoiceDialog(R.string.wifi, 0, R.string.question_wifi_not_connected, R.string.no, R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                refreshAd(false);
                            }
                        });

						return;
                    }

					step = Step.FILTER;
					nextStr = R.string.next;
				} else if (pagePanel.getPageType() == ContentType.TEXT) {
					step = Step.TEXT;
					nextStr = R.string.next;
				} else {
					step = Step.NAME;
					nextStr = R.string.next;
				}
				break;
				
			// Image and text flows go to NAME with the "save" label, while HTML reaches NAME from
			// PAGE with "next".
			case FILTER:
				step = Step.NAME;
				break;

			case NAME:	
				if (!namePanel.validateName(true)) {
					return;
				}
				
				step = Step.SAVE;
				nextStr = R.string.next;
				break;

			case TEXT:
				if (!textPanel.isNextEnabled()) {
					showMessageRes(R.string.no_save_data);
					return;
				} else {
					step = Step.NAME;
				}
				break;

			default:
				nextStr = R.string.next;
				break;
		}
		
		showStep(step);
		nextButton.setText(nextStr);
		nextButton.setEnabled(currentPanel.isNextEnabled());
		
		// Repeated entries to FILTER with the same built URL reuse the earlier analysis instead of
		// downloading again.
		if (step == Step.FILTER) {
            if (currentUrl == null || !currentUrl.equals(initAdSdk())) {
                resumeAd();
            }
        }
	}
	

	private void showMessage(int messageId, int duration) {
		showToast(getResources().getString(messageId), duration);
	}

	/**
	 * Cancels the previous toast so rapid messages replace each other instead of queueing.
	 */
	private void showToast(final String message, final int duration) {
		if (toast != null) {
			toast.cancel();
		}

		this.toast = Toast.makeText(this, message, duration);
		toast.show();
	}

	// Asks the page, through the JavaScript bridge, for the inner HTML of the first element with the given tag
	private void saveServerData(String tag) {
		// A javascript: URL runs the script in the current page instead of navigating. Only "body"
		// and "html" are passed here.
		String js = "javascript:window.Android.getHtml(document.getElementsByTagName('" + tag + "')[0].innerHTML);";
		webPanel.getWebView().loadUrl(js);
	}
	
	/**
	 * Resolves fullMessageId to text, with 0 meaning no message, and forwards to showDialog.
	 */
	private void showChoiceDialog(int titleId, int messageId, int fullMessageId, int cancelButtonId, int okButtonId, final DialogInterface.OnClickListener listener) {		
		showDialog(titleId, messageId, fullMessageId != 0 ? getResources().getString(fullMessageId) : null, cancelButtonId, okButtonId, listener);
	}

	
	/**
	 * messageId is used as the dialog icon resource. Any id of 0 leaves that part out. The
	 * negative button only dismisses, and the listener is attached to the positive button alone.
	 */
	private void showDialog(int titleId, int messageId, String fullMessage, int cancelButtonId, int okButtonId, final DialogInterface.OnClickListener listener) {
		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

		if (messageId != 0) {
			builder.setIcon(messageId);
		}
		
		if (titleId != 0) {
			builder.setTitle(titleId);
		}
		
		if (fullMessage != null) {
			builder.setMessage(fullMessage);
		} 
		
		if (cancelButtonId != 0) {
			builder.setNegativeButton(cancelButtonId, null);
		}
		
		if (okButtonId != 0) {
			builder.setPositiveButton(okButtonId, listener);
		}
		
		androidx.appcompat.app.AlertDialog d = builder.create();
		d.show();		
	}
	
	
	/**
	 * Edit fields here stay unfocusable until tapped, so showing a panel does not raise the
	 * keyboard. Giving focus selects all text for quick replacement and opens the keyboard.
	 * Removing focus makes the field unfocusable again.
	 */
	private void setKeyboardFocus(EditText editText, boolean focus) {
		if (focus) {			
			editText.setFocusable(true);
			editText.setFocusableInTouchMode(true);
			editText.requestFocus();
			editText.setSelection(0, editText.length());			
			inputMethod.showSoftInput(editText, 0);			
		} else {			
			editText.setFocusable(false);	
			editText.setFocusableInTouchMode(false);
		}
	}

	/**
	 * Dialog for adding or editing a text condition. The "child" fields hold the condition's node
	 * and the "parent" fields hold NodeState's parent, both when loading an UPDATE and when saving.
	 * The callback runs only on save with a non-empty child tag name.
	 */
	private void showConditionDialog(final ConditionMode mode, Object obj, DownloadCallback listener) {
		final View layout = LayoutInflater.from(this).inflate(R.layout.dialog_condition_add, null);
		final DownloadCallback callback = listener;

		androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
		builder.setView(layout);
		final androidx.appcompat.app.AlertDialog dialog = builder.create();

		final EditText pathEdit = (EditText) layout.findViewById(R.id.edt_path);
		final RadioGroup group = (RadioGroup) layout.findViewById(R.id.rg_state);

		final EditText childName = (EditText) layout.findViewById(R.id.edt_child_name);
		final EditText childId = (EditText) layout.findViewById(R.id.edt_child_id);
		final EditText childClassName = (EditText) layout.findViewById(R.id.edt_child_class);

		final EditText parentName = (EditText) layout.findViewById(R.id.edt_parent_name);
		final EditText parentId = (EditText) layout.findViewById(R.id.edt_parent_id);
		final EditText parentClassName = (EditText) layout.findViewById(R.id.edt_parent_class);

		Button cancel = (Button) layout.findViewById(R.id.btn_cancel);
		Button save = (Button) layout.findViewById(R.id.btn_save);

		// The path field is shown only when the dialog starts from a clicked node.
		pathEdit.setVisibility(View.GONE);

		HtmlNode childNode, parentNode = null;

		switch (mode) {
			case ADD_FOR_PATH:
				childNode = (HtmlNode) obj;
				pathEdit.setVisibility(View.VISIBLE);
				pathEdit.setText(childNode.getPath());

				// A text node is replaced by its parent tag, so the prefilled child is always a
				// tag element.
				childNode = (childNode.getType() == HtmlNode.NodeType.TAG ? childNode : childNode.getParent());

				if (childNode != null) {
					childName.setText(childNode.getTagName());
					childId.setText(childNode.getId());
					childClassName.setText(childNode.getClassName());
				}

				if (childNode.getParent() != null) {
					parentNode = childNode.getParent();

					parentName.setText(parentNode.getTagName());
					parentId.setText(parentNode.getId());
					parentClassName.setText(parentNode.getClassName());
				}

				break;

			// UPDATE fills the fields from the existing condition; ADD leaves every field empty.
			case UPDATE:
				NodeState node = (NodeState) obj;

				childNode = node.getNode();
				childName.setText(childNode.getTagName());
				childId.setText(childNode.getId());
				childClassName.setText(childNode.getClassName());

				if (node.getParent() != null) {
					parentNode = node.getParent();

					parentName.setText(parentNode.getTagName());
					parentId.setText(parentNode.getId());
					parentClassName.setText(parentNode.getClassName());
				}

				break;

			default:
				break;
		}


		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});

		save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				boolean isSelect = false;

				if (group.getCheckedRadioButtonId() == R.id.rb_state_select) {
					isSelect = true;
				} else {
					isSelect = false;
				}

				// Tag names lose all spaces and become lowercase, so " D iv" becomes "div". Class
				// and id only lose outer spaces.
				String child = childName.getText().toString().replaceAll(" ", "").toLowerCase();
				String parent = parentName.getText().toString().replaceAll(" ", "").toLowerCase();
				String childClassNameStr = childClassName.getText().toString().trim();
				String parentClassNameStr = parentClassName.getText().toString().trim();
				String childIdStr = childId.getText().toString().trim();
				String parentIdStr = parentId.getText().toString().trim();

				if (child.length() <= 0) {
					showMessageRes(R.string.msg_not_exist_child_tag_name);
					return;
				}

				HtmlNode newNode = new HtmlNode(child, childClassNameStr, childIdStr);
				NodeState nodeState = new NodeState(isSelect, newNode);

				// A parent is attached only when a parent tag name was entered; the parent's class
				// and id are ignored otherwise.
				if (parent.length() > 0) {
					nodeState.setParent(new HtmlNode(parent, parentClassNameStr, parentIdStr));
				}

				dialog.dismiss();

				// The select/remove choice is passed as the success flag along with the new
				// NodeState.
				callback.onResult(isSelect, nodeState);
			}
		});

		dialog.show();
	}

	/**
	 * ADD opens empty, ADD_FOR_PATH is prefilled from a clicked HtmlNode, and UPDATE is prefilled
	 * from an existing NodeState.
	 */
	private enum ConditionMode { ADD, ADD_FOR_PATH, UPDATE }

    /**
     * The ordinal is sent in the save report and the name() is passed to the viewer app, so
     * renaming or reordering changes both.
     */
    private enum SaveType {
        ZIP,
    	WTZ,
		FOLDER,
		TEXT,
    }

	public enum PageMode {
	    SINGLE,
	    MULTIPLE,
	}

	/**
	 * The ordinal is sent in the save report. It lines up with the page type radios and stored
	 * index: type1/0 HTML, type2/1 IMAGE, type3/2 TEXT.
	 */
	private enum ContentType {
        HTML,
	    IMAGE,
		TEXT,
	}

	/**
	 * The ordinal is used as the banner type, so order matters.
	 */
	private enum Step {
		WEB,
		PAGE,
		FILTER,
		TEXT,
		NAME,
		SAVE,
	}
	
	/**
	 * Runs the save job when shown. startSave fixes the settings and opens the output, then calls
	 * requestPage. Each page ends in onHtmlReceived or the saveNextImage loop. advance then moves
	 * to the next page or posts MSG_FINISH_SAVE, and finishSave reports and cleans up. cancel sets
	 * a flag that each of these checks.
	 */
	public class SavePanel extends BasePanel {
		/**
		 * imageList is the list being copied to the output and imageIndex is the next image to
		 * copy.
		 */
		private int imageIndex;
        private Vector<ImageResource> imageList;
		private String pageUrl;
		/**
		 * URLs from the first page that were not kept, non-images included; later pages pass them
		 * to the archiver along with conditionApplied.
		 */
		private Vector<String> pendingFiles;
        private WebViewClient pageClient;
		private View buttonFrame;
		private Button marketButton;
		private Button viewerButton;
		private ProgressBar progressBar;
		private ProgressBar subProgressBar;
		private TextView progressText;
		private TextView resultText;
		private ScrollView resultScroll;
		private String textDivider;
		/**
		 * Copies of the panel settings taken in startSave, so changes made on other panels during
		 * the save do not affect it.
		 */
		private ContentType contentType;
		private PageMode pageMode;
		private SaveType saveType;
		private String outputPath;
		private ZipWriter zipWriter;
		private int successCount;
		private int failCount;
		private boolean running = false;
		/**
		 * logPreviousText is the log without its last line, which lets appendLog replace that line
		 * in place.
		 */
		private String logCurrentText = "";
		private String logPreviousText = "";
		private int startPage = 0;
		private int endPage = 0;
        private int currentPage = 0;
        /**
         * Set on the first image page: it stays true only if every image item reports isPending.
         */
        private boolean conditionApplied = false;
        /**
         * Archiver for one later page in multi-page image mode; non-null only while that page
         * downloads.
         */
        private PageArchiver htmlDownloader = null;
        private boolean cancelled = false;

        public SavePanel(AppCompatActivity activity, DownloadCallback listener) {
			super(activity, listener);
		}

		/**
		 * Makes the sum-mode divider start and end with a line break. A stored "----" becomes
		 * "\r\n----\r\n", and the default "\r\n\r\n" is unchanged. An empty value becomes a single
		 * "\r\n".
		 */
		private void loadTextDivider() {
			SharedPreferences prefs = getSharedPreferences("common", Context.MODE_PRIVATE);
			
			textDivider = prefs.getString("TEXT_DIVIDER", "\r\n\r\n");
			
			if (textDivider.length() > 0) {
				// A divider starting with "\r" alone is not treated as starting with a break and
				// gets "\r\n" added in front.
				if (!textDivider.substring(0, 1).equals("\n") && !textDivider.startsWith("\r\n")) {
					textDivider = "\r\n" + textDivider;
				}
			}

			if (textDivider.length() > 0) {
				if (!textDivider.substring(textDivider.length() - 1, textDivider.length()).equals("\n")) {
					textDivider = textDivider + "\r\n";
				}
			}

			if (textDivider.length() == 0) {
				textDivider = "\r\n";
			}
		}

		/**
		 * Resets the counters and snapshots the page, name and type settings. It then prepares the
		 * output: for single-page HTML or text only the path is set, since the file is written in
		 * one go later. When the archive or folder cannot be created, MSG_FINISH_SAVE is posted
		 * and no page is requested. finishSave then counts nothing saved.
		 */
		private void startSave() {
			running = true;
            cancelled = false;

			activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			contentType = pagePanel.getPageType();
			pageMode = pagePanel.getPageMode();
			saveType = namePanel.getSaveType();
			startPage = pagePanel.getStartPage();
			endPage = pagePanel.getEndPage();
			currentPage = startPage;

			successCount = 0;
			failCount = 0;
			logCurrentText = "";

			switch (contentType) {
				case HTML:
				case TEXT:
					if (pageMode == PageMode.SINGLE) {
						if (saveType == SaveType.ZIP) {
							outputPath = APP_DIR + File.separator + namePanel.getName() + ".zip";
						} else {
							outputPath = APP_DIR + File.separator + namePanel.getName() + ".txt";
						}
					} else {
						// Multi-page HTML or text goes into an archive, one sum .txt file that
						// pages are appended to, or a folder with one .txt per page.
						if (saveType == SaveType.ZIP) {
							outputPath = APP_DIR + File.separator + namePanel.getName() + ".zip";

							zipWriter = new ZipWriter();
							if (!zipWriter.open(outputPath)) {
								appendLog("Fail create zip file (" + outputPath + ")", false);
								handler.sendEmptyMessage(MSG_FINISH_SAVE);
								return;
							} else {
								appendLog("Create zip file (" + outputPath + ")", false);
							}
						} else {
						    outputPath = APP_DIR + File.separator + namePanel.getName();
                            if (namePanel.isSumMode()) {
                                outputPath += ".txt";
                            } else {
								// mkdirs returns false if the folder already exists as well as on
								// failure; name validation normally rules out an existing name.
								if (!new File(outputPath).mkdirs()) {
									appendLog("Fail make folder (" + outputPath + ")", false);
									handler.sendEmptyMessage(MSG_FINISH_SAVE);
									return;
								} else {
									appendLog("Make folder (" + outputPath + ")", false);
								}
                            }
						}
					}
						
					break;

				// Images go into a .zip or .wtz archive through the same ZipWriter, or into a
				// folder.
				case IMAGE:
					if (saveType == SaveType.ZIP || saveType == SaveType.WTZ) {
						outputPath = APP_DIR + File.separator + namePanel.getName();
						if (saveType == SaveType.WTZ) {
							outputPath += ".wtz";
						} else {
							outputPath += ".zip";
						}

						zipWriter = new ZipWriter();
						if (!zipWriter.open(outputPath)) {
							appendLog("Fail create zip file (" + outputPath + ")", false);
							handler.sendEmptyMessage(MSG_FINISH_SAVE);
							return;
						} else {
							appendLog("Create zip file (" + outputPath + ")", false);
						}
					} else {
						outputPath = APP_DIR + File.separator + namePanel.getName();

						if (!new File(outputPath).mkdirs()) {
							appendLog("Fail make folder (" + outputPath + ")", false);
							handler.sendEmptyMessage(MSG_FINISH_SAVE);
							return;
						} else {
							appendLog("Make folder (" + outputPath + ")", false);
						}
					}
					
					break;

				default:
					break;
			}

			requestPage();
		}

		/**
		 * Starts work on currentPage. HTML and multi-page text load the page, and the finished
		 * load reaches the handler. Single-page text writes the selection at once. Image pages
		 * either reuse the filter results or load the page for a new analysis. Random mode uses
		 * list entry currentPage - 1, so start page 1 reads entry 0.
		 */
		private void requestPage() {
		    DebugLog.log("PARSER", "startUrl()");

			String url = null;

			switch (contentType) {
			    case HTML:
					if (pageMode == PageMode.SINGLE) {
						// Reloads the browser's page so the handler can fetch its complete HTML
						// once the load finishes.
						webPanel.getWebView().loadUrlWithDelay(webPanel.getCurrentUrl(), loadTimeout);
						appendLog("Get html", false);
					} else {
						url = pagePanel.getUrl();

						if (pagePanel.isRandomMode()) {
							url = url.replace(pagePanel.getReplaceToken(), pagePanel.getRandomPage(currentPage - 1) + "");
						} else {
							url = url.replace(pagePanel.getReplaceToken(), currentPage + "");
						}

						webPanel.getWebView().loadUrlWithDelay(url, loadTimeout);
						appendLog("Get html (" + currentPage + ")", false);
					}

					break;

				case TEXT:
					// Single-page text needs no load: the selection from TextPanel is written and
					// the job ends through finishSave directly. advance is not called, so the
					// progress bar is not updated.
					if (pageMode == PageMode.SINGLE) {
                        boolean saveFail;
                        try {
                            if (saveType == SaveType.ZIP) {
                                ZipWriter writer = new ZipWriter();
                                writer.open(outputPath);

                                saveFail = !writer.addTextEntry(namePanel.getName() + ".txt", textPanel.buildPreviewText());
                                writer.close();
                            } else {
								BufferedOutputStream bs = new BufferedOutputStream(new FileOutputStream(new File(outputPath)));
								// A UTF-8 byte order mark goes in front of every text file
								// written, so readers detect the encoding.
								bs.write(ZipWriter.UTF8_BOM);
								bs.write(textPanel.buildPreviewText().getBytes());
								bs.close();
								saveFail = false;
                            }
                        } catch (Exception e) {
                            saveFail = true;
                        }

						if (saveFail) {
							failCount++;
							appendLog("Fail save file (" + outputPath + ")", false);
						} else {
							successCount++;
							appendLog("Success save file (" + outputPath + ")", false);
						}

						finishSave();
					} else {
                        url = pagePanel.getUrl();
                        if (pagePanel.isRandomMode()) {
                            url = url.replace(pagePanel.getReplaceToken(), pagePanel.getRandomPage(currentPage - 1) + "");
                        } else {
                            url = url.replace(pagePanel.getReplaceToken(), currentPage + "");
                        }

						// Text pages load without the extra delay that HTML and image pages get.
						webPanel.getWebView().loadUrl(url);
						appendLog("Get html (" + currentPage + ")", false);
                    }

					break;

				case IMAGE:
					// Single-page images are already in the cache from the filter step, so copying
					// starts at once.
					if (pageMode == PageMode.SINGLE) {
                        imageList = filterPanel.getResultImages();
						imageIndex = 0;

						handler.sendEmptyMessage(MSG_MOVE_IMAGE);
                        appendLog("Get html", false);
                    } else {
                        // Each page gets its own subfolder or archive directory entry named after
                        // the page number.
                        if (saveType == SaveType.ZIP || saveType == SaveType.WTZ) {
                            zipWriter.addEntry(currentPage + File.separator);
                        } else {
                            new File(outputPath + File.separator + currentPage).mkdirs();
                        }

                        if (startPage == currentPage) {
                            // The first page was already analyzed on the filter step
                            imageList = filterPanel.getResultImages();
                            imageIndex = 0;

                            handler.sendEmptyMessage(MSG_MOVE_IMAGE);
                            conditionApplied = true;
                            // Collects first-page URLs to exclude later: every non-image, plus
                            // every image missing from the result list, which the filters
                            // rejected.
                            pendingFiles = new Vector<String>();
                            for (int i = 0; i < filterPanel.getImageList().size(); i++) {
                                ImageResource fi = filterPanel.getImageList().get(i);
                                if (fi.isImage()) {
                                    // Once an image reports not pending, the flag stays false for
                                    // the rest of the loop.
                                    if (conditionApplied) {
                                        conditionApplied = fi.isPending();
                                    }

                                    boolean pending = true;
                                    for (int j = 0; j < imageList.size(); j++) {
                                        if (fi.getUrl().equals(imageList.get(j).getUrl())) {
                                            pending = false;
                                            break;
                                        }
                                    }

                                    if (pending) {
                                        pendingFiles.add(fi.getUrl());
                                    }
                                } else {
                                    pendingFiles.add(fi.getUrl());
                                }
                            }
                        } else {
                            // pageUrl is kept for onHtmlReceived, which gives it to the archiver
                            // for this page.
                            pageUrl = pagePanel.getUrl();
                            if (pagePanel.isRandomMode()) {
                                pageUrl = pageUrl.replace(pagePanel.getReplaceToken(), pagePanel.getRandomPage(currentPage - 1) + "");
                            } else {
                                pageUrl = pageUrl.replace(pagePanel.getReplaceToken(), currentPage + "");
                            }

                            webPanel.getWebView().loadUrlWithDelay(pageUrl, loadTimeout);
                        }

                        appendLog("Get html (" + currentPage + ")", false);
                    }

					break;

				default:
					break;
			}
		}

		@Override
		protected void bindViews() {
			panelView = activity.findViewById(R.id.frm_save); 
			buttonFrame = activity.findViewById(R.id.frm_save_button);
			marketButton = (Button) activity.findViewById(R.id.btn_save_go_market);
			viewerButton = (Button) activity.findViewById(R.id.btn_save_show_viewer);
			progressBar = (ProgressBar) activity.findViewById(R.id.pb_save);
			subProgressBar = (ProgressBar) activity.findViewById(R.id.pb_save_sub);
			progressText = (TextView) activity.findViewById(R.id.txt_save_progress);
			resultText = (TextView) activity.findViewById(R.id.txt_save_result);
			resultScroll = (ScrollView) activity.findViewById(R.id.sv_save_result);

			buttonFrame.setVisibility(View.INVISIBLE);
			subProgressBar.setVisibility(View.INVISIBLE);
			
			marketButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					// Opens the store page for the viewer app; the click is logged through
					// adLoader.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=com.welderio.tiviewer"));
					startActivity(intent);

					adLoader.sendViewerLog(1);
				}
			});
			
			viewerButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					// Opens the viewer on the saved output, passing its path and save type name.
					// Nothing happens if the app has been removed since onResume.
					Intent intent = getPackageManager().getLaunchIntentForPackage("com.welderio.tiviewer");
					if (intent != null) {
						intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.putExtra("FILE_PATH", outputPath);
						intent.putExtra("FILE_TYPE", namePanel.getSaveType().name());
						intent.putExtra("DIRECT_SHOW", false);
						
						startActivity(intent);
						adLoader.sendViewerLog(0);
					}				
				}
			});

			// Same load reporting as elsewhere; it is installed only while this panel is visible.
			pageClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Message msg = new Message();
                    msg.what = MSG_FINISH_LOADING;
                    msg.getData().putString("URL", url);
                    msg.arg1 = (url.equals(((DownloadWebView) view).getFailUrl()) ? 0 : 1);
                    handler.sendMessage(msg);
                }
            };
		}

		/**
		 * Stops an archiver still running for a page. If the job is running, advance sees the
		 * cancelled flag, closes the archive and posts MSG_FINISH_SAVE. The running check stops a
		 * second finish after the job has already ended.
		 */
		public void cancel() {
			cancelled = true;

			if (htmlDownloader != null) {
				htmlDownloader.cancel();
				htmlDownloader = null;
			}
			
			if (running) {
				advance();
			}
		}
		
		/**
		 * Clears only the screen. Counters and output settings are set again by startSave.
		 */
		public void reset() {
			logCurrentText = "";
			logPreviousText = "";
			resultText.setText("");
			progressBar.setProgress(0);
			subProgressBar.setProgress(0);
			progressText.setText("0%");
			buttonFrame.setVisibility(View.INVISIBLE);
			subProgressBar.setVisibility(View.INVISIBLE);
		}

		/**
		 * Called when a page is done, including a page that failed to load. On cancel it closes
		 * the archive and ends. Otherwise it updates progress and either finishes after endPage or
		 * requests the next page. The finish message is handled on a later turn, so lines logged
		 * here appear before finishSave's.
		 */
		public void advance() {
		    DebugLog.log("PARSER", "getNextUrl()");

			if (cancelled) {
				if (zipWriter != null) {
					zipWriter.close();
					zipWriter = null;
				}

				handler.sendEmptyMessage(MSG_FINISH_SAVE);
				appendLog("Cancel", false);
				return;
			}

			switch (contentType) {
				case HTML:
				case TEXT:
					if (pageMode == PageMode.SINGLE) {
						// updateProgress(0, 1) gives (0 + 1) * 100 / 1 = 100%.
						updateProgress(0, 1);
						handler.sendEmptyMessage(MSG_FINISH_SAVE);
					} else {
						// Progress counts pages done: start 3, end 7 and current 5 give index 2 of
						// 5, so 3 * 100 / 5 = 60%.
						updateProgress(currentPage - startPage, endPage - startPage + 1);

						if (currentPage >= endPage) {
							if (zipWriter != null) {
								zipWriter.close();
								zipWriter = null;
							}
							handler.sendEmptyMessage(MSG_FINISH_SAVE);
						} else {
							currentPage++;
							requestPage();
						}
					}
					break;
						
				case IMAGE:
					// Single-page images already updated progress per image, so the archive is
					// closed and the job ends.
					if (pageMode == PageMode.SINGLE) {
						if (zipWriter != null) {
							zipWriter.close();
							zipWriter = null;
						}

						handler.sendEmptyMessage(MSG_FINISH_SAVE);
					} else {
						updateProgress(currentPage - startPage, endPage - startPage + 1);
						if (currentPage >= endPage) {
							if (zipWriter != null) {
								zipWriter.close();
								zipWriter = null;
							}

							handler.sendEmptyMessage(MSG_FINISH_SAVE);
						} else {
							currentPage++;
							requestPage();
						}
					}
						
					break;

				default:
					break;
			}
		}

		public PageArchiver getDownloader() {
			return htmlDownloader;
		}

		public boolean isRunning() {
			return running;
		}
		
		/**
		 * Ends the job. It clears keep-screen-on and the running flag and clears the scratch
		 * cache. If nothing was saved the output is deleted. The browser gets its page back, the
		 * result is reported and the result buttons are shown. It runs once per job because
		 * advance posts MSG_FINISH_SAVE only at the end or on cancel.
		 */
		public void finishSave() {
		    DebugLog.log("PARSER", "onEnd()");

			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			running = false;
			FileUtils.deleteFiles(new File(cacheDir), false);

			// With no file saved, the empty archive or folder is removed, and a cancelled job logs
			// no finish line.
			if (successCount <= 0) {
				FileUtils.deleteFiles(new File(outputPath), false);
				if (!cancelled) {
					appendLog("Finish (fail)", false);
				}
			} else {
				if (!cancelled) {
					appendLog("Finish (success)", false);
				}
			}

			webPanel.getWebView().setWebViewClient(null);
			webPanel.restartWeb();

			// Mode reported: SINGLE 0, MULTIPLE 1, and 2 for multi-page random mode.
			int pMode = pagePanel.getPageMode().ordinal();
			if (pagePanel.getPageMode() == PageMode.MULTIPLE &&
					pagePanel.isRandomMode()) {
				pMode = 2;
			}

			adLoader.sendResult(pagePanel.getUrl(), pagePanel.getStartPage(), pagePanel.getEndPage(),
					pagePanel.getPageType().ordinal(), pMode,
					outputPath, namePanel.getSaveType().ordinal(), cancelled, successCount);

			if (successCount > 0) {
				buttonFrame.setVisibility(View.VISIBLE);
			}
		}

		/**
		 * Copies one image, then re-posts MSG_MOVE_IMAGE for the next; once the list is used up it
		 * calls advance. The name is the image's index plus the cached file's extension, with a
		 * page folder in multiple mode. Page 4, index 2, cached "a.jpg" becomes "4/2.jpg".
		 */
		public void saveNextImage() {
		    DebugLog.log("PARSER", "onMoveImage()");

            // After a cancel the loop simply stops, because cancel has already called advance.
            if (cancelled) return;

			if (imageList != null && imageIndex < imageList.size()) {
				ImageResource res = imageList.get(imageIndex);

				String path = pageMode == PageMode.MULTIPLE ? "" + currentPage + File.separator : "";
				path += imageIndex;

				String fileName = res.getFile().getName();
				path += fileName.substring(fileName.lastIndexOf("."));

				boolean isZip = saveType == SaveType.ZIP || saveType == SaveType.WTZ;
                // Archives add the file as an entry, while folder mode moves the cached file with
                // renameTo; each outcome adds to one counter.
                boolean moved = isZip ? zipWriter.addFile(path, res.getFile()) : res.getFile().renameTo(new File(outputPath + File.separator + path));

				if (!moved) {
					failCount++;
					appendLog("Fail save file (" + path + " )", false);
				} else {
					successCount++;
					appendLog("Success save file (" + path + ")", false);
				}

				if (pageMode == PageMode.SINGLE) {
					updateProgress(imageIndex, imageList.size());
				}

				imageIndex++;
				handler.sendEmptyMessage(MSG_MOVE_IMAGE);
			} else {
				advance();
			}		
		}

		/**
		 * Showing the panel starts the save. The load client is installed before startSave because
		 * requestPage may load a page at once. Hiding the panel detaches the client.
		 */
		@Override
		public void setPanelVisible(int visibility) {
			panelView.setVisibility(visibility);

			if (visibility == View.VISIBLE) {
				webPanel.getWebView().setClient(pageClient, false);

				loadTextDivider();
				startSave();
			} else {
				webPanel.getWebView().setWebViewClient(null);
			}
		}

		/**
		 * Saves one page's HTML for the content type chosen. Each branch counts the result and
		 * calls advance, except images: the archiver runs first and the copy loop follows it.
		 * After a cancel the HTML is ignored.
		 */
		public void onHtmlReceived(final String html) {
		    DebugLog.log("PARSER", "onGetHtml()");

			if (cancelled) return;

			switch (contentType) {
			    case HTML:
					if (pageMode == PageMode.SINGLE) {
						boolean saveFail;
						try {
							if (saveType == SaveType.ZIP) {
								ZipWriter writer = new ZipWriter();
								writer.open(outputPath);

								// The saved text is the inner HTML of the html element wrapped
								// back in html tags: "<html>\r\n" + inner + "\r\n</html>".
								saveFail = !writer.addTextEntry(namePanel.getName() + ".txt", "<html>\r\n" + html + "\r\n</html>");
								writer.close();
							} else {
								BufferedOutputStream bs = new BufferedOutputStream(new FileOutputStream(new File(outputPath)));
								bs.write(ZipWriter.UTF8_BOM);
								bs.write("<html>\r\n".getBytes());
								bs.write(html.getBytes());
								bs.write("\r\n</html>".getBytes());
								bs.close();

								saveFail = false;
							}
						} catch (Exception e) {
							saveFail = true;
						}

						if (saveFail) {
							failCount++;
							appendLog("Fail save file (" + outputPath + ")", false);
						} else {
							successCount++;
							appendLog("Success save file (" + outputPath + ")", false);
						}

						advance();
					} else {
						// Starts as failed, so an exception thrown before the write finishes
						// counts as a failure.
						boolean saveFail = true;
						try {
							if (saveType == SaveType.ZIP) {
								saveFail = !zipWriter.addTextEntry(currentPage + ".txt", "<html>\r\n" + html + "\r\n</html>");
							} else {
								BufferedOutputStream bs = new BufferedOutputStream(new FileOutputStream(new File(outputPath + File.separator + currentPage + ".txt")));
								bs.write(ZipWriter.UTF8_BOM);
								bs.write("<html>\r\n".getBytes());
								bs.write(html.getBytes());
								bs.write("\r\n</html>".getBytes());
								bs.close();

								saveFail = false;
							}
						} catch (Exception e) {
						}

						if (saveFail) {
							failCount++;
							appendLog("Fail save file (" + currentPage + ".txt)", false);
						} else {
							successCount++;
							appendLog("Success save file (" + currentPage + ".txt)", false);
						}

						advance();
					}

					break;

			    case TEXT:
					if (pageMode == PageMode.MULTIPLE) {
						// Each page is parsed with the conditions made on the text panel, and the
						// nodes they select are saved.
						new HtmlTextParser().parse(html, new DownloadCallback() {
                            @Override
                            public void onResult(boolean success, Object obj) {
                                HtmlTextParser parser = (HtmlTextParser) obj;
								boolean saveFail = true;
                                try {
									ArrayList<HtmlNode> items = parser.getTextNodes();
                                    // Joined text is separated by one line break, or a blank line
                                    // when separate rows is set: "a" and "b" become "a\r\n\r\nb".
                                    String divider = "\r\n";

                                    if (textPanel.isSeparateRows()) {
                                        divider = "\r\n" + divider;
                                    }

									String content = null;
									int cnt = 0;
									for (int i = 0; i < items.size(); i++) {
										HtmlNode item = items.get(i);
										// isHidden marks a node as selected here, the same meaning
										// TextPanel gives it.
										if (item.isHidden()) {
											cnt++;

											if (content == null) {
												content = item.getText();
											} else {
												content += divider + item.getText();
											}
										}
									}

									// A page with no selected text counts as a success with
									// nothing written.
									if (cnt > 0) {
										if (saveType == SaveType.ZIP) {
											saveFail = !zipWriter.addTextEntry(currentPage + ".txt", content);
										} else {
											BufferedOutputStream bs;

											// Sum mode appends every page to one file. The first
											// write starts it with the byte order mark, and each
											// later page is preceded by textDivider.
											if (namePanel.isSumMode()) {
												File file = new File(outputPath);
												boolean isNew = !file.exists();

												bs = new BufferedOutputStream(new FileOutputStream(file, true));

												if (isNew) {
                                                    bs.write(ZipWriter.UTF8_BOM);
                                                } else {
                                                    if (textDivider == null) {
                                                        textDivider = "\r\n\r\n";
                                                    }

                                                    bs.write(textDivider.getBytes());
                                                }
											} else {
												bs = new BufferedOutputStream(new FileOutputStream(new File(outputPath + File.separator + currentPage + ".txt")));
												bs.write(ZipWriter.UTF8_BOM);
											}

                                            bs.write(content.getBytes());
											bs.close();
											saveFail = false;
										}
									} else {
										saveFail = false;
									}
                                } catch (Exception e) {
								}

                                if (saveFail) {
                                    failCount++;
                                    appendLog("Fail save file (" + currentPage + ".txt)", false);
                                } else {
                                    successCount++;
                                    appendLog("Success save file (" + currentPage + ".txt)", false);
                                }

                                advance();
                            }
                        }, textPanel.getConditions());
					}

					break;

				case IMAGE:
					webPanel.getWebView().setTag(Integer.valueOf(1004));
					// A new archiver for this page downloads into cacheDir/<page>. It gets the
					// first page's pending list and condition flag. Page loads while it runs are
					// routed to it by the handler.
					htmlDownloader = new PageArchiver(ActivityMain.this, pageUrl, html, webPanel.getWebView());
					htmlDownloader.start(cacheDir + File.separator + currentPage, conditionApplied, pendingFiles, new StatusListener() {
						@Override
						public void onStep(int value) {
							subProgressBar.setVisibility(View.VISIBLE);
						}

						@Override
						public void onFinished(boolean isCancel) {
						    if (cancelled) return;

							appendLog("Apply condition", false);
							subProgressBar.setVisibility(View.INVISIBLE);
							imageIndex = 0;

							// Keeps only images that pass the filter panel's bounds, tested the
							// same way FilterPanel.applyFilter tests them. A max of -1 means no
							// upper limit.
							imageList = new Vector<ImageResource>();
							Vector<ImageResource> items = htmlDownloader.getItems();
							for (int i = 0; i < items.size(); i++) {
								ImageResource res = items.get(i);
								if (res.isImage()) {
									boolean append = true;

									if (filterPanel.getMinSize() > res.getFile().length()) {
										append = false;
									}

									if (append && filterPanel.getMaxSize() != -1 && filterPanel.getMaxSize() < res.getFile().length()) {
										append = false;
									}

									if (append && filterPanel.getMinWidth() > res.getWidth()) {
										append = false;
									}

									if (append && filterPanel.getMaxWidth() != -1 && filterPanel.getMaxWidth() < res.getWidth()) {
										append = false;
									}

									if (append && filterPanel.getMinHeight() > res.getHeight()) {
										append = false;
									}

									if (append && filterPanel.getMaxHeight() != -1 && filterPanel.getMaxHeight() < res.getHeight()) {
										append = false;
									}

									if (append) {
										imageList.add(res);
									}
								}
							}

							// The archiver is released and cleared before the copy loop starts, so
							// later page loads go back to the no-archiver branch.
							htmlDownloader.release();
							htmlDownloader = null;
							handler.sendEmptyMessage(MSG_MOVE_IMAGE);
						}

						@Override
						public void onMessage(int position, int total, String item, String totalSize) {
							if (cancelled) return;

							// Every message after the first replaces the previous line, so the log
							// shows one updating "Downloading (n / total)" line.
							appendLog("Downloading (" + (position + 1) + " / " + total + ") ...", position > 0);
							int value = ((position + 1) * 100) / total;
							subProgressBar.setProgress(value);
						}
					});

                    break;

				default:
					break;
			}
		}

		/**
		 * Adds a line, or replaces the last one. With lines A and B, a replace with C gives A and
		 * C, because it rebuilds from logPreviousText. The scroll is posted so it runs after the
		 * new text is laid out.
		 */
		private void appendLog(final String logText, final boolean replace) {
			if (replace) {
				logCurrentText = logPreviousText + logText + "\n";
			} else {
				logPreviousText = logCurrentText;
				logCurrentText += logText + "\n"; 
			}

			resultText.setText(logCurrentText);
			resultScroll.post(new Runnable() {
				@Override
				public void run() {
					resultScroll.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
		
		/**
		 * index is zero-based, so the value counts the current item as done: index 0 of 4 gives
		 * 25%. Values above 100 are capped. Android N and later animate the change.
		 */
		private void updateProgress(int index, int total) {
            int value = ((index + 1) * 100) / total;			
			if (value > 100) value = 100;
			
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
				progressBar.setProgress(value, true);
			} else {
				progressBar.setProgress(value);
			}	
			
			progressText.setText(value + "%");
		}
		
		/**
		 * Always true, though the navigator is hidden on this step.
		 */
		@Override
		public boolean isNextEnabled() {
			return true;
		}
	}
	
	/**
	 * Collects the output name and works out the save type from the visible checkboxes; the file
	 * extension follows from the type.
	 */
	public class NamePanel extends BasePanel {
	    private EditText nameEdit;
	    private TextView titleText;
	    private CheckBox zipCheck;
	    private CheckBox sumCheck;
	    private View zipTypeFrame;
	    private RadioGroup zipTypeGroup;

		public NamePanel(AppCompatActivity activity, DownloadCallback listener) {
			super(activity, listener);
		}

		/**
		 * Uses today's date and adds "(1)", "(2)" and so on until no file with that name and
		 * extension exists under APP_DIR. For example yyyy-MM-dd(1).zip is tried when
		 * yyyy-MM-dd.zip exists. If all 9999 are taken it falls back to the bare date.
		 */
		private String makeDefaultName() {
			String name = getToday();
			String ext;

			switch (getSaveType()) {
				case WTZ:
					ext = ".wtz";
					break;
				case ZIP:
					ext = ".zip";
					break;
				case TEXT:
					ext = ".txt";
					break;
				default:
					ext = "";
					break;
			}

			if (new File(APP_DIR + File.separator + name + ext).exists()) {
				for (int i = 1; i < 10000; i++) {
					if (!new File(APP_DIR + File.separator + name + "(" + i + ")" + ext).exists()) {
						return name + "(" + i + ")";
					}
				}
				return name;
			}

			return name;
		}

		/**
		 * Fills an empty name and replaces a name already taken for the current extension. It runs
		 * on show and on every option change, since changing the type changes the extension
		 * checked.
		 */
		private void checkName() {
			if (nameEdit.getText().toString().trim().length() <= 0) {
				nameEdit.setText(makeDefaultName());
			} else {
				String name = nameEdit.getText().toString().trim();
				String ext;

				switch (getSaveType()) {
					case WTZ:
						ext = ".wtz";
						break;
					case ZIP:
						ext = ".zip";
						break;
					case TEXT:
						ext = ".txt";
						break;
					default:
						ext = "";
						break;
				}

				if (new File(APP_DIR + File.separator + name + ext).exists()) {
					nameEdit.setText(makeDefaultName());
				}
			}
		}

		private void updateTitle() {
			switch (getSaveType()) {
				case WTZ:
				case ZIP:
					titleText.setText(R.string.input_save_zip_name);
					break;
				case FOLDER:
					titleText.setText(R.string.input_save_folder_name);
					break;
				case TEXT:
					titleText.setText(R.string.input_save_file_name);
					break;
				default:
					break;
			}
		}

        /**
         * Sum mode applies only to multi-page text with the sum box checked.
         */
        public boolean isSumMode() {
            return pagePanel.getPageMode() == PageMode.MULTIPLE && pagePanel.getPageType() == ContentType.TEXT && sumCheck.isChecked();
        }

		/**
		 * Shows the options that fit the page settings. Multi-page text offers zip and sum, with
		 * sum disabled while zip is checked. Single-page HTML or text hides zip, and getSaveType
		 * ignores hidden boxes. Visibility is set before updateTitle and checkName because both
		 * read getSaveType.
		 */
		@Override
		public void setPanelVisible(int visibility) {
			panelView.setVisibility(visibility);

			if (visibility == View.VISIBLE) {
				int zipVisibility;
				int sumVisibility;

				if (pagePanel.getPageMode() == PageMode.MULTIPLE && pagePanel.getPageType() == ContentType.TEXT) {
					sumCheck.setEnabled(!zipCheck.isChecked());
					zipVisibility = View.VISIBLE;
					sumVisibility = View.VISIBLE;
				} else {
					zipVisibility = pagePanel.getPageMode() == PageMode.SINGLE
							&& (pagePanel.getPageType() == ContentType.TEXT || pagePanel.getPageType() == ContentType.HTML) ? View.INVISIBLE : View.VISIBLE;
					sumVisibility = View.INVISIBLE;
				}

				zipCheck.setVisibility(zipVisibility);
				sumCheck.setVisibility(sumVisibility);

				// The ZIP/WTZ choice appears only for images with zip checked; for other types it
				// is removed from the layout.
				if (pagePanel.getPageType() == ContentType.IMAGE) {
					if (zipCheck.isChecked()) {
						zipTypeFrame.setVisibility(View.VISIBLE);
					} else {
						zipTypeFrame.setVisibility(View.INVISIBLE);
					}
				} else {
					zipTypeFrame.setVisibility(View.GONE);
				}

				updateTitle();
				checkName();
			} else {
				inputMethod.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
			}
		}

		@Override
		protected void bindViews() {
			panelView = activity.findViewById(R.id.frm_name);
			nameEdit = (EditText) activity.findViewById(R.id.edt_name_folder);
			titleText = (TextView) activity.findViewById(R.id.txt_name_title);
			zipCheck = (CheckBox) activity.findViewById(R.id.chk_name_zip);
			sumCheck = (CheckBox) activity.findViewById(R.id.chk_name_sum);
			zipTypeFrame = activity.findViewById(R.id.frm_zip_type);
			zipTypeGroup = (RadioGroup) activity.findViewById(R.id.rg_zip_type);

			// Switching between ZIP and WTZ changes the extension, so the name is checked again.
			zipTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					checkName();
				}
			});

			activity.findViewById(R.id.txt_what_is_wtz).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityMain.this);
					builder.setTitle(R.string.what_is_wtz);
					builder.setMessage(R.string.msg_help_for_wtz);
					builder.create().show();
				}
			});

			sumCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateTitle();
					checkName();
				}
			});

			zipCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					updateTitle();
					checkName();
					sumCheck.setEnabled(!isChecked);

					if (pagePanel.getPageType() == ContentType.IMAGE) {
						if (isChecked) {
							zipTypeFrame.setVisibility(View.VISIBLE);
						} else {
							zipTypeFrame.setVisibility(View.INVISIBLE);
						}
					}
				}
			});

			// Enter on key-up closes the keyboard only when the name is valid; Enter is always
			// consumed.
			nameEdit.setOnKeyListener(new View.OnKeyListener() {				
				@Override
				public boolean onKey(View view, int key, KeyEvent event) {					
					if (key == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP && validateName(true)) {
							inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);
						}						
						return true;
					}
					return false;
				}
			});

			// Removes characters that are not allowed in file names
			nameEdit.addTextChangedListener(new TextWatcher() {				
				@Override
				public void afterTextChanged(Editable s) {
					String name = s.toString().trim();

					// Removes : \ / % * ? | " < > from the trimmed name. Setting the cleaned text
					// runs this watcher again, and it stops because nothing matches.
					if (name.length() > 0 && Pattern.compile("[:\\\\/%*?:|\"<>]").matcher(name).find()) {
						String cleaned = name.replaceAll("[:\\\\/%*?:|\"<>]", "");
						nameEdit.setText(cleaned);
					}
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}
			});
		}

		public String getName() {
			return nameEdit.getText().toString().trim();
        }

		/**
		 * Checks in this order. A visible, checked zip box gives ZIP, or for images the radio
		 * picks ZIP or WTZ. A checked sum box on multi-page text gives TEXT. Single-page HTML or
		 * text is always TEXT. Everything else is FOLDER. A box that is hidden counts as
		 * unchecked.
		 */
		public SaveType getSaveType() {
			SaveType type = SaveType.FOLDER;

			if (zipCheck.getVisibility() == View.VISIBLE && zipCheck.isChecked()) {
				if (pagePanel.getPageType() == ContentType.IMAGE && zipTypeFrame.getVisibility() == View.VISIBLE) {
					type = zipTypeGroup.getCheckedRadioButtonId() == R.id.rb_zip_type1 ? SaveType.ZIP : SaveType.WTZ;
				} else {
					type = SaveType.ZIP;
				}
			} else if (sumCheck.getVisibility() == View.VISIBLE && sumCheck.isChecked()
					&& pagePanel.getPageMode() == PageMode.MULTIPLE && pagePanel.getPageType() == ContentType.TEXT) {
				type = SaveType.TEXT;
			} else if ((pagePanel.getPageType() == ContentType.HTML || pagePanel.getPageType() == ContentType.TEXT)
					&& pagePanel.getPageMode() == PageMode.SINGLE) {
				type = SaveType.TEXT;
			} else {
				type = SaveType.FOLDER;
			}

			return type;
		}

        /**
         * Fails on an empty name or when a file or folder with the name and type's extension
         * already exists under APP_DIR. showMessage picks whether the user is told.
         */
        public boolean validateName(boolean showMessage) {
            String name = nameEdit.getText().toString().trim();
            SaveType type = getSaveType();

            if (name.length() <= 0) {
				if (showMessage) {
					switch (type) {
						case WTZ:
						case ZIP:
							showMessageRes(R.string.input_save_zip_name);
							break;
						case FOLDER:
							showMessageRes(R.string.input_save_folder_name);
							break;
						case TEXT:
							showMessageRes(R.string.input_save_file_name);
							break;
						default:
							break;
					}
				}
                return false;    
            }

			String ext;
			switch (type) {
				case WTZ:
					ext = ".wtz";
					break;
				case ZIP:
					ext = ".zip";
					break;
				case TEXT:
					ext = ".txt";
					break;
				default:
					ext = "";
					break;
			}

			if (new File(APP_DIR + File.separator + name + ext).exists()) {
				if (showMessage) {
					showMessageRes(R.string.name_exist);
				}
				return false;
			}
            
            return true;
        }

		@Override
		public boolean isNextEnabled() {
			return true;
		}

        public void resetName() {
        }
	}
	
	/**
	 * Lets the user pick text nodes from the analysed page; HtmlNode.isHidden marks a node as
	 * selected throughout. In single mode items are toggled by tapping. In multiple mode selection
	 * comes from NodeState conditions, applied with BigTagFinder.applyRules. The save step passes
	 * the same conditions to the parser for every page.
	 */
	public class TextPanel extends BasePanel {
		private Spanned updateLabel;
		private boolean separateRows;
		/**
		 * Root of the analysed tree; conditions are always re-applied from here.
		 */
		private HtmlNode currentItem;
        private TagTextListAdapter itemAdapter;
		private ConditionListAdapter conditionAdapter;
		private ListView itemList;
		private ListView conditionList;
		private SafeCheckBox allCheck;
		private SafeCheckBox separateCheck;
		private TextView dataText;
		private TextView infoText;
		private TextView selectedCountText;
		private TextView previewText;
		private TextView conditionInfoText;
		private TextView conditionUpdateText;
		private TabHost tabHost;
        private PageMode pageMode;
		/**
		 * Condition the delete dialog acts on; it is -1 after a delete.
		 */
		private int pendingRemoveIndex;
		private Resources resources;
		/**
		 * URL last analysed; analyzeUrl skips a repeat with the same URL and page mode.
		 */
		private String lastUrl;
        private ArrayList<HtmlNode> textItems = new ArrayList<HtmlNode>();
		/**
		 * null until the first analysis, then the condition list from the parser.
		 */
		private ArrayList<NodeState> conditions = null;
        private int selectedCount = 0;
		/**
		 * Condition shown in the info area for editing; -1 or past the end means none.
		 */
		private int selectedConditionIndex = -1;

		public TextPanel(AppCompatActivity activity, DownloadCallback listener) {
			super(activity, listener);
		}

		private void countSelected() {
			selectedCount = 0;
			for (int i = 0; i < textItems.size(); i++) {
				if (textItems.get(i).isHidden()) {
					selectedCount++;
				}
			}
		}
		
		private void loadSeparatePref() {
			SharedPreferences prefs = getSharedPreferences("common", Context.MODE_PRIVATE);
			separateRows = prefs.getBoolean("TEXT_ROWS_SEPARATE", false);						
		}

		public boolean isSeparateRows() {
			return this.separateRows;
		}
		
		/**
		 * Clears the lists in place and blanks the views. lastUrl becomes null, so the next
		 * analyzeUrl always runs.
		 */
		public void reset() {	
			lastUrl = null;			
			selectedConditionIndex = -1;

			if (textItems.size() > 0) {
				textItems.clear();
				itemAdapter.notifyDataSetChanged();
			}

			if (conditions != null && conditions.size() > 0) {
				conditions.clear();
                conditionAdapter.notifyDataSetChanged();
			}

            dataText.setText("");
            infoText.setText("");
            selectedCountText.setText("");
            conditionInfoText.setText("");
            conditionUpdateText.setText("");
            allCheck.setCheckedSilently(false, false);
		}

		public ArrayList<NodeState> getConditions()  {
		    return conditions;
        }

        /**
         * Joins the selected texts with one line break, or a blank line when separate rows is on,
         * and recounts selectedCount. Returns null when nothing is selected. refreshAd leaves TEXT
         * only when an item is selected, so a save always has text.
         */
        public String buildPreviewText() {
			String div = "\r\n";
			
			if (separateRows) {
    			div += "\r\n";
    		}
			
			selectedCount = 0;
			String data = null;	
			
			for (int i = 0; i < textItems.size(); i++) {
				HtmlNode item = textItems.get(i);					
				if (item.isHidden()) {
					selectedCount++;
					
					if (data == null) {
						data = item.getText();					
					} else {							
						data += div + item.getText();
					}
				}					 
			}

			return data;
		}

		@Override
		protected void bindViews() {
			panelView = activity.findViewById(R.id.frm_text);
			separateRows = false;
			loadSeparatePref();
			resources = getResources();

            // Html.fromHtml with a mode flag exists only from Android N; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                updateLabel = Html.fromHtml("<u>" + resources.getString(R.string.condition_update) + "</u>", Html.FROM_HTML_MODE_LEGACY);
            } else {
                updateLabel = Html.fromHtml("<u>" + resources.getString(R.string.condition_update) + "</u>");
            }

			tabHost = (TabHost) activity.findViewById(R.id.tab_text);

			tabHost.setup();

			TabHost.TabSpec textSpec = tabHost.newTabSpec("TAB1");
			textSpec.setContent(R.id.frm_text_text);
			textSpec.setIndicator(resources.getString(R.string.text));
			tabHost.addTab(textSpec);

			TabHost.TabSpec previewSpec = tabHost.newTabSpec("TAB2");
			previewSpec.setContent(R.id.frm_text_preview);
			previewSpec.setIndicator(resources.getString(R.string.preview));
			tabHost.addTab(previewSpec);

			TabHost.TabSpec conditionSpec = tabHost.newTabSpec("TAB3");
			conditionSpec.setContent(R.id.frm_text_condition);
			conditionSpec.setIndicator(resources.getString(R.string.condition));
			tabHost.addTab(conditionSpec);

			tabHost.setCurrentTab(0);

			int fixedHeight = ViewUtils.dpToPx(ActivityMain.this, 50);

			for (int i = 0; i < tabHost.getTabWidget().getTabCount(); i++) {
				tabHost.getTabWidget().getChildAt(i).getLayoutParams().height = fixedHeight;
			}

			// The condition tab stays hidden until analyzeUrl finds multiple-page mode.
			tabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);

			// The preview is rebuilt each time its tab opens, so it reflects the current
			// selection.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					DebugLog.log("WEBVIEW", "onTabChanged : " + tabId);
					if (tabId.equals("TAB2")) {
						previewText.setText(TextPanel.this.buildPreviewText());
					}
				}
			});

			itemList = (ListView) activity.findViewById(R.id.lst_text_main);
			conditionList = (ListView) activity.findViewById(R.id.lst_text_condition);

			allCheck = (SafeCheckBox) activity.findViewById(R.id.chk_text_all);
			separateCheck = (SafeCheckBox) activity.findViewById(R.id.chk_text_rows_separate);
			dataText = (TextView) activity.findViewById(R.id.txt_text_data);
			infoText = (TextView) activity.findViewById(R.id.txt_text_info);
			selectedCountText = (TextView) activity.findViewById(R.id.txt_text_selected_count);
			previewText = (TextView) activity.findViewById(R.id.txt_text_preview);
			conditionInfoText = (TextView) activity.findViewById(R.id.txt_text_condition_info);
			conditionUpdateText = (TextView) activity.findViewById(R.id.txt_text_condition_update);			

			itemAdapter = new TagTextListAdapter(ActivityMain.this, textItems, new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The select-all box follows the last toggle without firing its own listener,
                    // then the selected count is redrawn.
                    allCheck.setCheckedSilently(isChecked, false);
                    countSelected();

                    selectedCountText.setText(String.format(resources.getString(R.string.info_selected_item_qty), selectedCount, textItems.size()));
                }
            }, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {					
					// Making a condition from an item is only possible in multiple mode; single
					// mode selects by tapping.
					if (pageMode != PageMode.MULTIPLE) return;

					showConditionDialog(ConditionMode.ADD_FOR_PATH, textItems.get(position), new DownloadCallback() {
                        @Override
                        public void onResult(boolean success, Object obj) {
                            NodeState node = (NodeState) obj;

                            // A new condition is appended and every rule is re-applied from the
                            // root, so selection reflects all conditions in order.
                            conditions.add(node);
                            BigTagFinder.applyRules(currentItem, conditions);
                            itemAdapter.updateSelectAll(true);
                            conditionAdapter.notifyDataSetChanged();

                            selectedConditionIndex = -1;
                            conditionUpdateText.setText("");
                            conditionInfoText.setText("");
                        }
                    });
				}
			});

			itemList.setAdapter(itemAdapter);
			itemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					HtmlNode item = textItems.get(position);
					dataText.setText(item.getText());
					infoText.setText(item.getPath());

					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						ScrollView sv = (ScrollView) findViewById(R.id.sv_text_info);
						sv.setScrollY(0);
					}

					// Single mode toggles the item; multiple mode only shows its text and path.
					if (pageMode != PageMode.MULTIPLE) {
						item.setHidden(!item.isHidden());
						itemAdapter.updateSelectAll(true);
					}
				}
			});

			// Set silently from the stored preference so loading it does not write it back.
			separateCheck.setCheckedSilently(separateRows, false);
			separateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					separateRows = isChecked;
					saveSeparatePref(separateRows);
				}
			});

			// Selects or clears every item, then redraws the list and count.
			allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (textItems == null) return;

					for (int i = 0; i < textItems.size(); i++) {
						textItems.get(i).setHidden(isChecked);
					}

					itemAdapter.updateSelectAll(false);
					countSelected();

					selectedCountText.setText(String.format(resources.getString(R.string.info_selected_item_qty), selectedCount, textItems.size()));
				}
			});

			conditionAdapter = new ConditionListAdapter(ActivityMain.this, conditionList, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
					// Positions past the last condition open an empty ADD dialog instead of a
					// delete prompt.
					if (position >= conditions.size()) {
						showConditionDialog(ConditionMode.ADD, null, new DownloadCallback() {
                            @Override
                            public void onResult(boolean success, Object obj) {
                                NodeState node = (NodeState) obj;

								conditions.add(node);
								BigTagFinder.applyRules(currentItem, conditions);
								itemAdapter.updateSelectAll(true);
								conditionAdapter.notifyDataSetChanged();

								selectedConditionIndex = -1;
								conditionUpdateText.setText("");
								conditionInfoText.setText("");
                            }
                        });

						return;
					}

					String message = resources.getString(R.string.question_condition_delete);
					message = String.format(message, (conditions.get(position).isSelect() ? resources.getString(R.string.add) : resources.getString(R.string.remove)), conditions.get(position).getNode().getPath());
					pendingRemoveIndex = position;
					
					showDialog(R.string.remove, 0, message, R.string.no, R.string.yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The index is checked again because the list may change while the
							// dialog is open.
							if (pendingRemoveIndex < 0) return;
							if (pendingRemoveIndex >= conditions.size()) return;

							conditions.remove(pendingRemoveIndex);

							pendingRemoveIndex = -1;
							selectedConditionIndex = -1;
							conditionAdapter.notifyDataSetChanged();
							conditionUpdateText.setText("");
							conditionInfoText.setText("");
						}
					});	
				}
			});
			
			conditionList.setAdapter(conditionAdapter);
			// Shows the condition's parent and node in the info area and the update link. A
			// position past the end clears both.
			conditionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					selectedConditionIndex = position;

					if (position >= conditions.size()) {
						conditionUpdateText.setText("");
						conditionInfoText.setText("");
						return;
					}

					conditionUpdateText.setText(updateLabel);

					int infoResID = conditions.get(position).isSelect() ? R.string.condition_add_info : R.string.condition_remove_info;
					String data = conditions.get(position).getParent() != null ? conditions.get(position).getParent().toString() : "";
					String info = String.format(resources.getString(infoResID), data, conditions.get(position).getNode().toString());
					conditionInfoText.setText(info);
				}
			});

			conditionUpdateText.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (selectedConditionIndex < 0) return;
					if (selectedConditionIndex >= conditions.size()) return;

					showConditionDialog(ConditionMode.UPDATE, (Object) conditions.get(selectedConditionIndex), new DownloadCallback() {
						@Override
						public void onResult(boolean success, Object obj) {
							NodeState newNode = (NodeState) obj;
							NodeState oldNode = conditions.get(selectedConditionIndex);

							// copyFrom changes the existing condition in place, so its position in
							// the list and adapter stays the same.
							oldNode.copyFrom(newNode);
							BigTagFinder.applyRules(currentItem, conditions);
							itemAdapter.updateSelectAll(true);
							conditionAdapter.notifyDataSetChanged();

							int infoId = oldNode.isSelect() ? R.string.condition_add_info : R.string.condition_remove_info;
							String data = oldNode.getParent() != null ? oldNode.getParent().toString() : "";
							String info = String.format(resources.getString(infoId), data, oldNode.getNode().toString());
							conditionInfoText.setText(info);
						}
					});
				}
			});
		}
		
		private void saveSeparatePref(boolean separate) {
			try {
				SharedPreferences.Editor editor = getSharedPreferences("common", Context.MODE_PRIVATE).edit();
				editor.putBoolean("TEXT_ROWS_SEPARATE", separate);
				editor.commit();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
        @Override
		public void setPanelVisible(int visibility) {	
			panelView.setVisibility(visibility);
		}

		/**
		 * True once any item is selected.
		 */
		@Override
		public boolean isNextEnabled() {
			if (textItems != null) {
				for (int i = 0; i < textItems.size(); i++) {
					if (textItems.get(i).isHidden()) {
						return true;
					}
				}
			}

            return false;
		}
		
		/**
		 * Parses the page HTML with no conditions. It takes the root, the text nodes and the
		 * parser's text blocks, which become the starting conditions. The condition list is shown
		 * only in multiple mode. Next is updated, the dialog from analyzeUrl is closed and a
		 * finished notice is shown.
		 */
		public void analyzeHtml(final String html) {
			new HtmlTextParser().parse(html, new DownloadCallback() {
                @Override
                public void onResult(boolean isCancel, Object obj) {
					HtmlTextParser parser = (HtmlTextParser) obj;

                    currentItem = parser.getRoot();                                        
                    textItems = parser.getTextNodes();
                    conditions = parser.getTextBlocks();

                    itemAdapter.setTags(textItems);
                    itemAdapter.updateSelectAll(true);

                    if (pageMode == PageMode.MULTIPLE) {
                        conditionAdapter.setConditions(conditions);
                        conditionAdapter.notifyDataSetChanged();
                    }

                    if (visibleListener != null) {
                        visibleListener.onResult(isNextEnabled(), null);
                    }

					scheduleAd();

					if (pageMode == PageMode.MULTIPLE) {
						showChoiceDialog(R.string.text, 0, R.string.msg_multiple_text_finish, 0, R.string.confirm, null);
					} else {
						showChoiceDialog(R.string.text, 0, R.string.msg_single_text_finish, 0, R.string.confirm, null);
					}
                }
            }, null);
		}
		
		/**
		 * Starts text analysis, or returns if this URL and mode were already analysed. Page mode
		 * is copied here and stays fixed until the next analysis. Single mode posts a success
		 * message for the page already loaded. Multiple mode loads the URL, and the handler
		 * fetches the body and calls analyzeHtml.
		 */
		public void analyzeUrl(String url) {
            if (lastUrl != null && lastUrl.equals(url) && pageMode == pagePanel.getPageMode()) return;

            showProgress("Analyzing...");

			reset();
            pageMode = pagePanel.getPageMode();
            itemAdapter.setMode(pageMode);
            if (pageMode == PageMode.SINGLE) {				
				tabHost.getTabWidget().getChildAt(2).setVisibility(View.GONE);
				allCheck.setVisibility(View.VISIBLE);
			} else {				
				tabHost.getTabWidget().getChildAt(2).setVisibility(View.VISIBLE);
				allCheck.setVisibility(View.GONE);
			}
			
			tabHost.setCurrentTab(0);

			lastUrl = url;			
			
			webPanel.getWebView().setClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    Message msg = new Message();
                    msg.what = MSG_FINISH_LOADING;
                    msg.getData().putString("URL", url);
                    msg.arg1 = (url.equals(((DownloadWebView) view).getFailUrl()) ? 0 : 1);
                    handler.sendMessage(msg);
                }
            }, false);

			if (pageMode == PageMode.SINGLE) {
				Message msg = new Message();
				msg.what = MSG_FINISH_LOADING;
				msg.getData().putString("URL", url);
				msg.arg1 = 1;
				handler.sendMessage(msg);
			} else {
				webPanel.getWebView().loadUrl(lastUrl);
			}
		}
	}
    
	/**
	 * Shows images found by the analysis and narrows them by file size, width and height
	 * conditions. filteredImages holds what passed, in list order, and is what the save step
	 * copies. In single mode each image can also be unticked through isEnabled.
	 */
	public class FilterPanel extends BasePanel {
	    private IconButton addButton;
		private IconButton sizeRemoveButton;
		private IconButton widthRemoveButton;
		private IconButton heightRemoveButton;
		private TextView addText;
		private TextView countText;

		private View sizeFrame;
		private View widthFrame;
		private View heightFrame;

		private EditText sizeEdit;
		private EditText widthEdit;
		private EditText heightEdit;

	    private Spinner sizeUnit;
	    private Spinner sizeCompare;
	    private Spinner widthCompare;
	    private Spinner heightCompare;
	
		private GridView imageGrid;
	    private ImageAdapter imageAdapter;
        private SafeCheckBox totalCheck;
		/**
		 * The archiver's own item list, set by setImages; it contains non-image items too.
		 */
		private Vector<ImageResource> images;

		/**
		 * Bounds used by applyFilter: an image passes when min <= value <= max, and a max of -1
		 * means no upper limit.
		 */
		private int minWidth = 0;
		private int maxWidth = -1;
		private int minHeight = 0;
		private int maxHeight = -1;
		private long minSize = 0;
		private long maxSize = -1;
		/**
		 * Set on the first show. Filter settings are saved on hide only after that, so the hide
		 * during construction does not overwrite stored values.
		 */
		private boolean wasShown = false;
		private Vector<ImageResource> filteredImages = new Vector<ImageResource>();
		/**
		 * When false, applyFilter does not push its Next state; it is turned off after a cancelled
		 * or failed multi-page analysis.
		 */
		private boolean autoNext = true;

		public FilterPanel(AppCompatActivity activity, DownloadCallback listener) {
			super(activity, listener);
		}

        /**
         * Stores the typed values and spinner positions. The three numbers are parsed in one try,
         * so an invalid size leaves width and height stored as 0 too.
         */
        private void saveFilterSettings() {
            try {
                SharedPreferences.Editor editor = getSharedPreferences("common", MODE_PRIVATE).edit();
                String sizeStr = sizeEdit.getText().toString();
                String widthStr = widthEdit.getText().toString();
                String heightStr = heightEdit.getText().toString();

                int size = 0;
                int width = 0;
                int height = 0;

                try {
                    size = Integer.parseInt(sizeStr);
                    width = Integer.parseInt(widthStr);
                    height = Integer.parseInt(heightStr);
                } catch (Exception e) {
                    DebugLog.log("TEST", e.getMessage());
                }
                
                editor.putInt("FILTER_SIZE_VALUE", size);
                editor.putInt("FILTER_IMAGE_WIDTH_VALUE", width);
                editor.putInt("FILTER_IMAGE_HEIGHT_VALUE", height);

                editor.putInt("FILTER_SIZE_TYPE", sizeUnit.getSelectedItemPosition());
                editor.putInt("FILTER_SIZE_EQUALITY", sizeCompare.getSelectedItemPosition());
                editor.putInt("FILTER_IMAGE_WIDTH_EQUALITY", widthCompare.getSelectedItemPosition());
                editor.putInt("FILTER_IMAGE_HEIGHT_EQUALITY", heightCompare.getSelectedItemPosition());

                editor.commit();
            } catch (Exception e) {
            }
        }
		
		/**
		 * Offers only conditions whose rows are hidden. Picking one shows its row and re-applies
		 * the filter. When it was the last one left, the add controls are disabled.
		 */
		private void showAddConditionDialog() {
			final Vector<Integer> list = new Vector<Integer>();

			if (sizeFrame.getVisibility() != View.VISIBLE) {
				list.add(R.string.file_size);
			}

			if (widthFrame.getVisibility() != View.VISIBLE) {
				list.add(R.string.image_width);
			}

			if (heightFrame.getVisibility() != View.VISIBLE) {
				list.add(R.string.image_height);
			}

			if (list.size() <= 0) return;

			final int[] ids = new int[list.size()];
			String[] items = new String[list.size()];

			Resources res = activity.getResources();

			for (int i = 0; i < list.size(); i++) {
				ids[i] = list.get(i);
				items[i] = res.getString(ids[i]);
			}
					
			androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
			builder.setTitle(R.string.filter_select_condition);
			
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {						
				@Override
				public void onClick(DialogInterface dialog, int index) {
					switch (ids[index]) {
						case R.string.file_size:							
							sizeFrame.setVisibility(View.VISIBLE);
							break;
							
						case R.string.image_width:							
							widthFrame.setVisibility(View.VISIBLE);
							break;							
							
						case R.string.image_height:							
							heightFrame.setVisibility(View.VISIBLE);				 
							break;

						default:
							break;
					}

					if (checkFilterChanged()) {
						applyFilter(true);
					}

					if (ids.length == 1) {
						addButton.setEnabled(false);
						addText.setEnabled(false);
					}

					dialog.dismiss();
				}
			});

			androidx.appcompat.app.AlertDialog d = builder.create();
			d.show();
		}

		/**
		 * Works out bounds from the visible condition rows and stores them, returning true only if
		 * any changed. Compare positions map 0 to min = v + 1, 1 to min = v, 2 to min = max = v, 3
		 * to max = v - 1 (0 stays 0), and 4 to max = v. Size is multiplied by 1024 once per unit
		 * position: value 50, unit 1, position 0 gives min 51201.
		 */
		private boolean checkFilterChanged() {
			int mw = 0;
			int mw2 = -1;
			int mh = 0;
			int mh2 = -1;

			long ms = 0;
			long ms2 = -1;

			if (sizeFrame.getVisibility() == View.VISIBLE) {
				int value = 0;
				try {
					value = Integer.parseInt(sizeEdit.getText().toString());
				} catch (Exception e) {}

				long size = value;
				
				// Unit position 0 keeps bytes, 1 multiplies by 1024, 2 by 1048576.
				for (int i = 0, count = sizeUnit.getSelectedItemPosition(); i < count; i++) {
					size *= 1024L;
				}
				
				switch (sizeCompare.getSelectedItemPosition()) {
					case 0:
						ms = size + 1;
						break;
						
					case 1:
						ms = size;
						break;
						
					case 2:
						ms = size;
						ms2 = size;
						break;
						
					case 3:
						if (size > 0) size--;
						ms2 = size;
						break;

					case 4:
						ms2 = size;
						break;

					default:
						break;
				}
			}

			if (widthFrame.getVisibility() == View.VISIBLE) {
				int width = 0;
				try {
					width = Integer.parseInt(widthEdit.getText().toString());
				} catch (Exception e) {}				
				
				switch (widthCompare.getSelectedItemPosition()) {
					case 0:
						mw = width + 1;
						break;
						
					case 1:
						mw = width;
						break;
						
					case 2:
						mw = width;
						mw2 = width;
						break;

					case 3:
						if (width > 0) width--;
						mw2 = width;
						break;

					case 4:
						mw2 = width;
						break;

					default:
						break;
				}
			}
			
			if (heightFrame.getVisibility() == View.VISIBLE) {
				int height = 0;
				try {
					height = Integer.parseInt(heightEdit.getText().toString());
				} catch (Exception e) {}				
				
				switch (heightCompare.getSelectedItemPosition()) {			
					case 0:
						mh = height + 1;
						break;
						
					case 1:
						mh = height;
						break;
						
					case 2:
						mh = height;
						mh2 = height;
						break;
						
					case 3:
						if (height > 0) height--;
						mh2 = height;
						break;

					case 4:
						mh2 = height;
						break;

					default:
						break;
				}
			}

			// A hidden row leaves its defaults, so removing a condition counts as a change and
			// clears its bounds.
			if (mw != minWidth || mw2 != maxWidth ||
					mh != minHeight || mh2 != maxHeight ||
					ms != minSize || ms2 != maxSize) {
				minWidth = mw;
				maxWidth = mw2;
				minHeight = mh;
				maxHeight = mh2;
				minSize = ms;
				maxSize = ms2;

				return true;
			}

			return false;
		}

        /**
         * The size unit defaults to position 1 when nothing is stored. The values only take effect
         * once a condition row is made visible.
         */
        private void restoreFilterSettings() {
            try {
                SharedPreferences prefs = getSharedPreferences("common", Context.MODE_PRIVATE);
                
                int size = prefs.getInt("FILTER_SIZE_VALUE", 0);
                int type = prefs.getInt("FILTER_SIZE_TYPE", 1);
                int sizeEq = prefs.getInt("FILTER_SIZE_EQUALITY", 0);
                int width = prefs.getInt("FILTER_IMAGE_WIDTH_VALUE", 0);
                int widthEq = prefs.getInt("FILTER_IMAGE_WIDTH_EQUALITY", 0);
                int height = prefs.getInt("FILTER_IMAGE_HEIGHT_VALUE", 0);
                int heightEq = prefs.getInt("FILTER_IMAGE_HEIGHT_EQUALITY", 0);

                sizeEdit.setText("" + size);
                widthEdit.setText("" + width);
                heightEdit.setText("" + height);

                sizeUnit.setSelection(type);
                sizeCompare.setSelection(sizeEq);
                widthCompare.setSelection(widthEq);
                heightCompare.setSelection(heightEq);
            } catch (Exception e) {
            }            
        }

		/**
		 * Hides every condition and resets the bounds. applyFilter returns early while the panel
		 * is hidden, so the grid is refreshed on the next filter run.
		 */
		public void reset() {
			sizeFrame.setVisibility(View.GONE);
			widthFrame.setVisibility(View.GONE);
			heightFrame.setVisibility(View.GONE);

			if (filteredImages != null ) {
				filteredImages.clear();
			}

			if (images != null) {
				images.clear();
			}

			minWidth = 0;
			maxWidth = -1;
			minHeight = 0;
			maxHeight = -1;
			minSize = 0;
			maxSize = -1;

			applyFilter(false);
			autoNext = true;
		}

		public long getMaxSize() {
			return maxSize;
		}
		
		public long getMinSize() {
			return minSize;
		}

		public int getMaxHeight() {
			return maxHeight;
		}

		public int getMinHeight() {
			return minHeight;
		}

		public int getMaxWidth() {
			return maxWidth;
		}

		public int getMinWidth() {
			return minWidth;
		}

		public Vector<ImageResource> getImageList() {
			return images;
		}

		/**
		 * Single mode returns a new list of ticked images. Multiple mode returns filteredImages
		 * itself, so later filter runs or a reset change what the caller holds.
		 */
		public Vector<ImageResource> getResultImages() {
		    Vector<ImageResource> imageList;

            if (pagePanel.getPageMode() == PageMode.SINGLE) {
                imageList = new Vector<ImageResource>();

                for (int i = 0; i < filteredImages.size(); i++) {
                    if (filteredImages.get(i).isEnabled()) {
                        imageList.add(filteredImages.get(i));
                    }
                }
			} else {
                imageList = filteredImages;
            }
		   
		    return imageList;
        }

		/**
		 * Hiding closes the keyboard for all three fields and stores the settings. Showing offers
		 * tick-all only in single mode, where images can be unticked.
		 */
		@Override
		public void setPanelVisible(int visibility) {
			panelView.setVisibility(visibility);

			if (visibility != View.VISIBLE) {
				inputMethod.hideSoftInputFromWindow(sizeEdit.getWindowToken(), 0);
				inputMethod.hideSoftInputFromWindow(widthEdit.getWindowToken(), 0);
				inputMethod.hideSoftInputFromWindow(heightEdit.getWindowToken(), 0);

				if (wasShown) {
					saveFilterSettings();
				}
			} else {
                wasShown = true;
                if (pagePanel.getPageMode() == PageMode.SINGLE) {
                    totalCheck.setVisibility(View.VISIBLE);
                } else {
                    totalCheck.setVisibility(View.GONE);
                }
            }
		}

		/**
		 * Binds the views and listeners, then restores stored settings. Any edit, spinner change
		 * or condition removal reruns checkFilterChanged, and applyFilter runs only when the
		 * bounds changed.
		 */
		@Override
		protected void bindViews() {
			panelView = activity.findViewById(R.id.frm_filter);
			panelView.setVisibility(View.GONE);
            
			sizeFrame = activity.findViewById(R.id.frm_filter_size);
			widthFrame = activity.findViewById(R.id.frm_filter_width);
			heightFrame = activity.findViewById(R.id.frm_filter_height);

			addButton = (IconButton) activity.findViewById(R.id.ib_filter_add);
			addText = (TextView) activity.findViewById(R.id.txt_filter_add);

			sizeRemoveButton = (IconButton) activity.findViewById(R.id.ib_filter_size_remove);
			widthRemoveButton = (IconButton) activity.findViewById(R.id.ib_filter_width_remove);
			heightRemoveButton = (IconButton) activity.findViewById(R.id.ib_filter_height_remove);

			sizeEdit = (EditText) activity.findViewById(R.id.edt_filter_size);
			widthEdit = (EditText) activity.findViewById(R.id.edt_filter_width);
			heightEdit = (EditText) activity.findViewById(R.id.edt_filter_height);

			sizeUnit = (Spinner) activity.findViewById(R.id.spn_filter_size);

			sizeCompare = (Spinner) activity.findViewById(R.id.spn_filter_size_over_under);
			widthCompare = (Spinner) activity.findViewById(R.id.spn_filter_width_over_under);
			heightCompare = (Spinner) activity.findViewById(R.id.spn_filter_height_over_under);

			totalCheck = (SafeCheckBox) activity.findViewById(R.id.chk_filter_total);
			countText = (TextView) activity.findViewById(R.id.txt_filter_image_count);
						
			imageGrid = (GridView) activity.findViewById(R.id.lst_filter_images);

            // Ticks or unticks every filtered image, then redraws the grid and count.
            totalCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (filteredImages.size() <= 0) return;

                    for (int i = 0; i < filteredImages.size(); i++) {
                        filteredImages.get(i).setEnabled(isChecked);
                    }

                    imageAdapter.notifyDataSetChanged();
                    updateCount(false);
                }
            });

			imageAdapter = new ImageAdapter(activity, new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					updateCount(true);
				}
			});

			imageGrid.setAdapter(imageAdapter);
		
			// Default unit position before the stored value is restored.
			sizeUnit.setSelection(1);
			
			View.OnClickListener clickListener = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					if (panelView.getVisibility() != View.VISIBLE) return;
					
					EditText editText = (EditText) view;
					if (editText.isFocusable()) return;					
					
					setKeyboardFocus(editText, true);
				}
			};
			
			sizeEdit.setOnClickListener(clickListener);
			widthEdit.setOnClickListener(clickListener);
			heightEdit.setOnClickListener(clickListener);

			// On losing focus the field is made unfocusable again, an empty value becomes "0" and
			// the filter is rechecked.
			View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {				
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (panelView.getVisibility() != View.VISIBLE) return;

					EditText editText = (EditText) view;
					
					if (hasFocus) {
						editText.setSelection(0, editText.length());						
					} else {						
						setKeyboardFocus(editText, false);
						if (editText.length() == 0) {
							editText.setText("0");
						}

						if (checkFilterChanged()) {
							applyFilter(true);
						}
					}
				}
			};

			// Enter moves to the next visible field, or closes the keyboard on the last one. An
			// empty field becomes "0" before the filter is rechecked.
			View.OnKeyListener keyListener = new View.OnKeyListener() {				
				@Override
				public boolean onKey(View view, int key, KeyEvent event) {					
					if (key == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) {

							switch (view.getId()) {							    
								case R.id.edt_filter_size:
									if (widthFrame.getVisibility() == View.VISIBLE) {
										setKeyboardFocus(widthEdit, true);
									} else if (heightFrame.getVisibility() == View.VISIBLE) {
										setKeyboardFocus(heightEdit, true);
									} else {										
										setKeyboardFocus((EditText) view, false);
										inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);										
									}									
									break;
									
								case R.id.edt_filter_width:
									if (heightFrame.getVisibility() == View.VISIBLE) {
										setKeyboardFocus(heightEdit, true);
									} else {										
										setKeyboardFocus((EditText) view, false);
										inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);										
									}
									
									break;
									
								case R.id.edt_filter_height:									
									setKeyboardFocus((EditText) view, false);
                                    inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);
									break;

								default:
									break;
							}

							EditText editText = (EditText) view;
							if (editText.length() == 0) {
								editText.setText("0");
							}

							if (checkFilterChanged()) {
								applyFilter(true);
							}
						}						
						return true;
					}
					return false;
				}
			};
			
			// Hiding a row drops its bounds on the recheck, and the add controls are enabled again
			// since a condition is now free.
			View.OnClickListener removeListener = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					switch (view.getId()) {
						case R.id.ib_filter_size_remove:
							sizeFrame.setVisibility(View.GONE);
							inputMethod.hideSoftInputFromWindow(sizeEdit.getWindowToken(), 0);
							break;
							
						case R.id.ib_filter_width_remove:
							widthFrame.setVisibility(View.GONE);
							inputMethod.hideSoftInputFromWindow(widthEdit.getWindowToken(), 0);
							break;	
							
						case R.id.ib_filter_height_remove:
							heightFrame.setVisibility(View.GONE);
							inputMethod.hideSoftInputFromWindow(heightEdit.getWindowToken(), 0);
							break;

						default:
							break;
					}

					if (checkFilterChanged()) {
						applyFilter(true);
					}

					addButton.setEnabled(true);
					addText.setEnabled(true);
				}
			};

			View.OnClickListener addListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					showAddConditionDialog();
				}
			};

			// Reruns the filter after each edit, but only while the panel is visible, so restoring
			// settings during setup does nothing.
			TextWatcher textListener = new TextWatcher() {				
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {						
				}				
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {					
				}				
				
				@Override
				public void afterTextChanged(Editable s) {
					if (panelView.getVisibility() != View.VISIBLE) return;

					if (checkFilterChanged()) {
						applyFilter(true);
					}
				}
			};

			AdapterView.OnItemSelectedListener itemSelect = new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> adapterView, View view, int position, long viewID) {
					if (panelView.getVisibility() != View.VISIBLE) return;

					if (checkFilterChanged()) {
						applyFilter(true);
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
				}
			};

			imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				}
			});
						
			sizeEdit.addTextChangedListener(textListener);
			widthEdit.addTextChangedListener(textListener);
			heightEdit.addTextChangedListener(textListener);
			sizeEdit.setOnFocusChangeListener(focusListener);
			widthEdit.setOnFocusChangeListener(focusListener);
			heightEdit.setOnFocusChangeListener(focusListener);
			sizeEdit.setOnKeyListener(keyListener);
			widthEdit.setOnKeyListener(keyListener);
			heightEdit.setOnKeyListener(keyListener);
			sizeRemoveButton.setOnClickListener(removeListener);
			widthRemoveButton.setOnClickListener(removeListener);
			heightRemoveButton.setOnClickListener(removeListener);
			addButton.setOnClickListener(addListener);
			addText.setOnClickListener(addListener);
			sizeUnit.setOnItemSelectedListener(itemSelect);
			sizeCompare.setOnItemSelectedListener(itemSelect);
			widthCompare.setOnItemSelectedListener(itemSelect);
			heightCompare.setOnItemSelectedListener(itemSelect);

			sizeFrame.setVisibility(View.GONE);
			widthFrame.setVisibility(View.GONE);
			heightFrame.setVisibility(View.GONE);

			restoreFilterSettings();
		}

		/**
		 * Rebuilds filteredImages from images and ticks every image again. Non-image items are
		 * skipped and not counted. The count reads "Count : passed / images", for example "Count :
		 * 3 / 10". With notice true and autoNext on, the new Next state is reported.
		 */
		private void applyFilter(boolean notice) {
			if (panelView.getVisibility() != View.VISIBLE) {
				return;
			}

			if (filteredImages == null) return;

			filteredImages.clear();
			totalCheck.setCheckedSilently(true, false);

			int allCount = 0;

			if (images != null) {
				for (int i = 0; i < images.size(); i++)	{
					ImageResource res = images.get(i);
					res.setEnabled(true);

					if (res.isImage()) {
						allCount++;

						boolean passed = true;

						if (minSize > res.getFile().length()) {
							passed = false;
						}

						if (passed && maxSize != -1 && maxSize < res.getFile().length()) {
							passed = false;
						}

						if (passed && minWidth > res.getWidth()) {
							passed = false;
						}

						if (passed && maxWidth != -1 && maxWidth < res.getWidth()) {
							passed = false;
						}

						if (passed && minHeight > res.getHeight()) {
							passed = false;
						}

						if (passed && maxHeight != -1 && maxHeight < res.getHeight()) {
							passed = false;
						}

						if (passed) {
							filteredImages.add(res);
						}
					}
				}
			}

			imageAdapter.notifyDataSetChanged();
			countText.setText("Count : " + filteredImages.size() + " / " + allCount);

			// The result is forwarded only while the panel is visible, through visibleListener.
			if (notice && autoNext) {
				visibleListener.onResult(isNextEnabled(), null);
			}

			DebugLog.log("TEST", "FILTER NEXT LISTENER : " + isNextEnabled());
		}

		@Override
		public boolean isNextEnabled() {
			// Next needs at least one image that passed the filter, ticked or not.
			return filteredImages.size() > 0;
		}

		public void setAutoNext(boolean next) {
			this.autoNext = next;
		}

		/**
		 * Keeps the archiver's list itself and refilters; startImageAnalysis calls this as items
		 * arrive.
		 */
		public void setImages(Vector<ImageResource> items) {
			images = items;
			applyFilter(true);
		}

		/**
		 * Redraws the count from ticked images. With autoCheck, tick-all is ticked only when every
		 * filtered image is ticked.
		 */
		private void updateCount(boolean autoCheck) {
			int all = 0;

			for (int i = 0; i < images.size(); i++) {
				if (images.get(i).isImage()) {
					all++;				
				}
			}

			int count = 0;

			for (int i = 0; i < filteredImages.size(); i++) {
				if (filteredImages.get(i).isEnabled()) {
					count++;
				}
			}

			countText.setText("Count : " + count + " / " + all);

			if (autoCheck) {
                boolean checked = (count == filteredImages.size());
                totalCheck.setCheckedSilently(checked, false);				
			}
		}

		/**
		 * Grid of filteredImages. Each cell shows a thumbnail, size and file info, plus a tick in
		 * single mode.
		 */
		private class ImageAdapter extends BaseAdapter {
			private LayoutInflater mInflater;
			private View.OnClickListener clickListener;

			public ImageAdapter(Context context, View.OnClickListener listener) {
				mInflater = LayoutInflater.from(context);
				clickListener = listener;
			}

			@Override
			public int getCount() {
				if (filteredImages == null) {
					DebugLog.log("TEST", "mFilterViewImages == null");
					return 0;
				}

				return filteredImages.size();
			}
			
			@Override
			public Object getItem(int position) {
				return filteredImages.get(position);
			}
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				ViewHolder holder;
								
				if (convertView == null) {
					convertView = mInflater.inflate(R.layout.item_image_info, null);					
					holder = new ViewHolder();
					holder.thumb = (ImageView) convertView.findViewById(R.id.img_view);
					holder.sizeText = (TextView) convertView.findViewById(R.id.txt_image_size);
					holder.infoText = (TextView) convertView.findViewById(R.id.txt_image_info);
					holder.checkView = convertView.findViewById(R.id.img_check);
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}

				// Views are reused, so the position is stored on each bind for the click handler.
				holder.position = position;
				ImageResource image = filteredImages.get(position);

				if (pagePanel.getPageMode() == PageMode.SINGLE) {
					holder.checkView.setVisibility(image.isEnabled() ? View.VISIBLE : View.GONE);
				} else {
					holder.checkView.setVisibility(View.GONE);
				}

				// Tapping toggles the image's tick only in single mode, then updates the count.
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
                        if (pagePanel.getPageMode() == PageMode.SINGLE) {
                            ViewHolder holder = (ViewHolder) view.getTag();
                            ImageResource image = filteredImages.get(holder.position);

                            image.setEnabled(!image.isEnabled());
                            holder.checkView.setVisibility(image.isEnabled() ? View.VISIBLE : View.GONE);

                            clickListener.onClick(null);
                        }
					}
				});

				// The thumbnail's tag holds the path it was last asked to show. A new load starts
				// only when the path differs, and the loader checks it again before drawing.
				String path = (String) holder.thumb.getTag();
						
				if (path == null || !path.equals(image.getFile().getAbsolutePath())) {
					holder.thumb.setTag(image.getFile().getAbsolutePath());
					
					new ThumbnailLoader(holder.thumb,
							image.getFile().getAbsolutePath(),
							image.getWidth(),
							image.getHeight());
				}

				holder.sizeText.setText(image.getWidth() + " X " + image.getHeight());
				holder.infoText.setText(image.getMimeType() + ", "  + FileUtils.formatSize(image.getFile()));
				
				return convertView;
			}
			
			@Override
			public long getItemId(int position) {
				return position;
			}
			
			private class ViewHolder {
				public ImageView thumb;
				public TextView sizeText;
				public TextView infoText;
				public View checkView;
				public int position;
			}
			
			/**
			 * Decodes a scaled thumbnail on a background thread. The result is posted to a Handler
			 * created where the loader is constructed, in getView on the UI thread. If the view
			 * now shows another path, the bitmap is recycled instead of drawn.
			 */
			private class ThumbnailLoader {
				private Bitmap bitmap;

				private Handler handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        super.handleMessage(msg);

                        if (bitmap == null) return;
                        
                        if (!((String) target.getTag()).equals(path)) {
							bitmap.recycle();
							bitmap = null;
							return;
						}

						target.setImageBitmap(bitmap);
                    }
                };

				private ImageView target;
				private String path;
				private int fileWidth;
				private int fileHeight;
				
				public ThumbnailLoader(ImageView image, String filePath, int width, int height) {
					target = image;
					path = filePath;
					fileWidth = width;
					fileHeight = height;

					new Thread(new Runnable() {						
						@Override
						public void run() {
							try {
								// Scale is the larger of file width and height divided by the cell
								// width, or a third of the grid width before layout. The largest
								// power of two not above it is used, capped at 16: 1200 x 1800 in
								// a 300 px cell gives 4 and 6, so inSampleSize 4. A zero width
								// throws and is caught, leaving no thumbnail.
								int w = target.getWidth();						
								if (w <= 0) {
									w = imageGrid.getWidth() / 3;
								}

								int sample = fileWidth / w;
								int sample2 = fileHeight / w;

								if (sample > sample2) {
									sample2 = sample;
								}

								BitmapFactory.Options options = new BitmapFactory.Options();

								if (sample2 >= 16) {
									options.inSampleSize = 16;
								} else if (sample2 >= 8) {
									options.inSampleSize = 8;
								} else if (sample2 >= 4) {
									options.inSampleSize = 4;
								} else if (sample2 >= 2) {
									options.inSampleSize = 2;
								} else {
									options.inSampleSize = 1;
								}
								
								bitmap = BitmapFactory.decodeFile(path, options);
							} catch (Exception e) {									
								bitmap = null;
							} catch (OutOfMemoryError e) {
								bitmap = null;
							}
								
							if (bitmap != null) {						
                                handler.sendEmptyMessage(1);
							}
						}
					}).start();
				}
			}
		}
	}

	/**
	 * Holds the page settings. Content type is HTML, image or text, and mode is single or
	 * multiple. Multiple mode takes a URL template with a replace token and either a numeric page
	 * range or a random page list from a text file. A wait time sets loadTimeout.
	 */
	public class PagePanel extends BasePanel {
		private RadioGroup typeGroup;
		private RadioGroup qtyGroup;
		private View multipleFrame;
		private EditText urlEdit;
		private EditText startEdit;
		private EditText endEdit;
		private Spinner replaceSpinner;
		private Spinner randomSpinner;
		private Spinner waitingSpinner;
		private ArrayList<String> randomFiles;
		private ArrayAdapter<String> randomAdapter;
		private String[] waitingSeconds;
		private boolean randomMode = false;
		/**
		 * Lines of the chosen random file; getRandomPage reads entry currentPage - 1 during a
		 * save.
		 */
		private ArrayList<String> randomPages = new ArrayList<String>();
		/**
		 * Text in the URL template replaced by each page number or random entry; chosen by the
		 * replace spinner.
		 */
		private String replaceToken = "###";
		private int waitingSecond = 0;

		public PagePanel(AppCompatActivity activity, DownloadCallback listener) {
			super(activity, listener);
		}

		/**
		 * Restores the replace token, content type and wait time. The stored type defaults to 1,
		 * the image radio.
		 */
		private void loadPrefs() {
			try {
				SharedPreferences prefs = getSharedPreferences("common", Context.MODE_PRIVATE);

				replaceSpinner.setSelection(prefs.getInt("PAGE_REPLACE_INDEX", 0));

				int type = prefs.getInt("PAGE_TYPE_INDEX", 1);
				if (type == 0) {
					typeGroup.check(R.id.rb_page_type1);
				} else if (type == 2) {
					typeGroup.check(R.id.rb_page_type3);
				} else {
					typeGroup.check(R.id.rb_page_type2);
				}

				waitingSpinner.setSelection(prefs.getInt("PAGE_WAITING_INDEX", 0));
			} catch (Exception e) {
			}
		}

		private void saveWaitingIndex(int index) {
			try {
				SharedPreferences.Editor editor = getSharedPreferences("common", Context.MODE_PRIVATE).edit();
				editor.putInt("PAGE_WAITING_INDEX", index);
				editor.commit();
			} catch (Exception e) {
			}
		}

		/**
		 * Both the numeric and random radios mean MULTIPLE; randomMode tells them apart. Anything
		 * else, including no radio checked, is SINGLE.
		 */
		public PageMode getPageMode() {
			PageMode mode = PageMode.SINGLE;

			switch (qtyGroup.getCheckedRadioButtonId()) {
				case R.id.rb_page_qty1:
					mode = PageMode.SINGLE;
					break;

				case R.id.rb_page_qty2:
				case R.id.rb_page_qty3:
					mode = PageMode.MULTIPLE;
					break;

				default:
					break;
			}

			return mode;
		}

		public String getReplaceToken() {
			return replaceToken;
		}

		/**
		 * Returns -999 for empty or non-numeric text, and refreshAd and isNextEnabled check for
		 * that value.
		 */
		public int getStartPage() {
			String text = startEdit.getText().toString();

			if (text.length() <= 0) {
				return -999;
			}

			try {
				return Integer.parseInt(text);
			} catch (Exception e) {
				return -999;
			}
		}

		public String getUrl() {
			return urlEdit.getText().toString().trim();
		}

		public boolean isRandomMode() {
			return randomMode;
		}

		private void saveTypeIndex(int index) {
			try {
				SharedPreferences.Editor editor = getSharedPreferences("common", Context.MODE_PRIVATE).edit();
				editor.putInt("PAGE_TYPE_INDEX", index);
				editor.commit();
			} catch (Exception e) {
			}
		}

		@Override
		protected void bindViews() {
			panelView = activity.findViewById(R.id.frm_page);
			typeGroup = (RadioGroup) activity.findViewById(R.id.rg_page_type);
			qtyGroup = (RadioGroup) activity.findViewById(R.id.rg_page_qty);
			multipleFrame = activity.findViewById(R.id.frm_page_multiple);
			urlEdit = (EditText) activity.findViewById(R.id.edt_page_url);
			startEdit = (EditText) activity.findViewById(R.id.edt_page_start);
			endEdit = (EditText) activity.findViewById(R.id.edt_page_end);
			replaceSpinner = (Spinner) activity.findViewById(R.id.spn_filter_replace);
			waitingSpinner = (Spinner) activity.findViewById(R.id.spn_waiting_seconds);
			randomSpinner = (Spinner) activity.findViewById(R.id.spn_page_random);

			randomFiles = new ArrayList<String>();
			randomFiles.add(getResources().getString(R.string.file_none));
			randomAdapter = new ArrayAdapter<String>(ActivityMain.this, android.R.layout.simple_spinner_dropdown_item, randomFiles);
			randomSpinner.setAdapter(randomAdapter);

			multipleFrame.setVisibility(View.INVISIBLE);

			loadPrefs();

			typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
						case R.id.rb_page_type1:
							saveTypeIndex(0);
							break;

						case R.id.rb_page_type2:
							saveTypeIndex(1);
							break;

						case R.id.rb_page_type3:
							saveTypeIndex(2);
							break;

						default:
							break;
					}
				}
			});

			// Random mode sets the range to 1 through the loaded list size and shows the file
			// picker. Numeric mode sets 0 to 0 and shows the number fields. Single mode hides the
			// multi-page area and the keyboard.
			qtyGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					switch (checkedId) {
						case R.id.rb_page_qty1:
							randomMode = false;
							multipleFrame.setVisibility(View.INVISIBLE);
							inputMethod.hideSoftInputFromWindow(urlEdit.getWindowToken(), 0);
							inputMethod.hideSoftInputFromWindow(startEdit.getWindowToken(), 0);
							inputMethod.hideSoftInputFromWindow(endEdit.getWindowToken(), 0);
							break;

						case R.id.rb_page_qty2:
						case R.id.rb_page_qty3:
							multipleFrame.setVisibility(View.VISIBLE);

							if (checkedId == R.id.rb_page_qty3) {
								startEdit.setText("1");
								endEdit.setText("" + randomPages.size());
								randomMode = true;
								activity.findViewById(R.id.frm_page_number).setVisibility(View.GONE);
								activity.findViewById(R.id.frm_page_random).setVisibility(View.VISIBLE);
								break;
							}

							startEdit.setText("0");
							endEdit.setText("0");
							randomMode = false;
							activity.findViewById(R.id.frm_page_number).setVisibility(View.VISIBLE);
							activity.findViewById(R.id.frm_page_random).setVisibility(View.GONE);
							break;

						default:
							break;
					}
				}
			});

			activity.findViewById(R.id.btn_page_help).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					inputMethod.hideSoftInputFromWindow(urlEdit.getWindowToken(), 0);
					inputMethod.hideSoftInputFromWindow(startEdit.getWindowToken(), 0);
					inputMethod.hideSoftInputFromWindow(endEdit.getWindowToken(), 0);
					setKeyboardFocus(urlEdit, false);
					setKeyboardFocus(startEdit, false);
					setKeyboardFocus(endEdit, false);

					View layout = LayoutInflater.from(ActivityMain.this).inflate(R.layout.dialog_help_for_multiple_page, null);
					((TextView) layout.findViewById(R.id.txt_msg)).setText(String.format(getResources().getString(
							randomMode ? R.string.msg_help_for_random_page : R.string.msg_help_for_multiple_page),
							replaceToken, replaceToken));

					androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(ActivityMain.this);
					builder.setView(layout);
					builder.setTitle(R.string.help);
					builder.setPositiveButton(R.string.confirm, null);
					builder.create().show();
				}
			});

			View.OnClickListener clickListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EditText editText = (EditText) view;
					if (editText.isFocusable()) return;

					setKeyboardFocus(editText, true);
				}
			};

			View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View view, boolean hasFocus) {
					if (!hasFocus) {
						setKeyboardFocus((EditText) view, false);
					}
				}
			};

			urlEdit.setOnClickListener(clickListener);
			startEdit.setOnClickListener(clickListener);
			endEdit.setOnClickListener(clickListener);
			urlEdit.setOnFocusChangeListener(focusListener);
			startEdit.setOnFocusChangeListener(focusListener);
			endEdit.setOnFocusChangeListener(focusListener);

			urlEdit.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int key, KeyEvent event) {
					if (key == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							setKeyboardFocus(startEdit, true);
						}
						return true;
					}
					return false;
				}
			});

			startEdit.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int key, KeyEvent event) {
					if (key == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							setKeyboardFocus(endEdit, true);
						}
						return true;
					}
					return false;
				}
			});

			endEdit.setOnKeyListener(new View.OnKeyListener() {
				@Override
				public boolean onKey(View view, int key, KeyEvent event) {
					if (key == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							setKeyboardFocus(endEdit, false);
							inputMethod.hideSoftInputFromWindow(endEdit.getWindowToken(), 0);
						}
						return true;
					}
					return false;
				}
			});

			// Positions 1 to 4 pick the other tokens; any other position uses "###". The choice is
			// stored.
			replaceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					switch (position) {
						case 1:
							replaceToken = "%%%";
							break;

						case 2:
							replaceToken = "~~~";
							break;

						case 3:
							replaceToken = "!!!";
							break;

						case 4:
							replaceToken = "()";
							break;

						default:
							replaceToken = "###";
							break;
					}

					saveReplaceIndex(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});

			randomSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					randomPages.clear();
					// Start and end follow the loaded file, so an emptied list leaves no range.
					if (randomMode) {
						endEdit.setText("" + randomPages.size());
					}

					// Position 0 is the "none" entry, which leaves the list empty.
					if (position <= 0) {
						return;
					}

					// Reads the chosen file from RANDOM_DIR in the background and sets the range
					// to its lines. A 20-line file gives start 1 and end 20, so pages 1 to 20 use
					// entries 0 to 19. Empty or missing files are ignored.
					File file = new File(RANDOM_DIR + File.separator + randomFiles.get(position));
					if (file.exists() && file.length() > 0L) {
						showProgress("loading...");

						FileUtils.readLines(file, new DownloadCallback() {
							@Override
							@SuppressWarnings("unchecked")
							public void onResult(boolean success, Object obj) {
								scheduleAd();

								if (success) {
									randomPages = (ArrayList<String>) obj;
									startEdit.setText("1");
									endEdit.setText("" + randomPages.size());
								} else {
									showMessageRes(R.string.error_load_random_file);
								}
							}
						});
					}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
					randomPages.clear();
				}
			});

			waitingSeconds = getResources().getStringArray(R.array.waiting_seconds);

			// Turns the chosen seconds into loadTimeout: "5" gives 5 * 1000 + 500 = 5500 ms.
			// Values outside 0 to 300, or text that is not a number, leave the previous timeout.
			waitingSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					try {
						waitingSecond = Integer.parseInt(waitingSeconds[position]);

						if (waitingSecond >= 0 && waitingSecond <= 300) {
							loadTimeout = waitingSecond * 1000 + 500;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

					saveWaitingIndex(position);
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
			});
		}

		/**
		 * Returns to single mode with a 0 to 0 range and an empty template.
		 */
		public void reset() {
			startEdit.setText("0");
			endEdit.setText("0");
			urlEdit.setText("");
			setKeyboardFocus(urlEdit, false);
			setKeyboardFocus(startEdit, false);
			setKeyboardFocus(endEdit, false);
			qtyGroup.check(R.id.rb_page_qty1);
			multipleFrame.setVisibility(View.INVISIBLE);
		}

		/**
		 * Hiding closes the keyboard. Showing rebuilds the random file list, so files added to
		 * RANDOM_DIR since the last visit appear.
		 */
		@Override
		public void setPanelVisible(int visibility) {
			panelView.setVisibility(visibility);

			if (visibility != View.VISIBLE) {
				inputMethod.hideSoftInputFromWindow(urlEdit.getWindowToken(), 0);
				inputMethod.hideSoftInputFromWindow(startEdit.getWindowToken(), 0);
				inputMethod.hideSoftInputFromWindow(endEdit.getWindowToken(), 0);
			} else {
				randomSpinner.getSelectedItemPosition();

				// Rebuilds the random file list from the .txt files in RANDOM_DIR each time
				// the panel is shown. "none" stays first and is selected.
				File dir = new File(RANDOM_DIR);
				if (!dir.exists() || dir.listFiles() == null) {
					randomFiles.clear();
					randomFiles.add(getResources().getString(R.string.file_none));
					randomAdapter.notifyDataSetChanged();
					randomSpinner.setSelection(0);
					return;
				}

				randomFiles.clear();
				randomFiles.add(getResources().getString(R.string.file_none));

				File[] files = dir.listFiles();
				int count = 0;

				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(".txt")) {
						count++;
						randomFiles.add(files[i].getName());
					}
				}

				if (count <= 0) {
					randomFiles.clear();
					randomFiles.add(getResources().getString(R.string.file_none));
					randomAdapter.notifyDataSetChanged();
					randomSpinner.setSelection(0);
					return;
				}

				randomAdapter.notifyDataSetChanged();
				randomSpinner.setSelection(0);
			}
		}

		public int getEndPage() {
			String text = endEdit.getText().toString();

			if (text.length() <= 0) {
				return -999;
			}

			try {
				return Integer.parseInt(text);
			} catch (Exception e) {
				return -999;
			}
		}

		/**
		 * IMAGE is the default when no type radio is checked.
		 */
		public ContentType getPageType() {
			ContentType type = ContentType.IMAGE;

			switch (typeGroup.getCheckedRadioButtonId()) {
				case R.id.rb_page_type1:
					type = ContentType.HTML;
					break;

				case R.id.rb_page_type2:
					type = ContentType.IMAGE;
					break;

				case R.id.rb_page_type3:
					type = ContentType.TEXT;
					break;

				default:
					break;
			}

			return type;
		}

		private void saveReplaceIndex(int index) {
			try {
				SharedPreferences.Editor editor = getSharedPreferences("common", Context.MODE_PRIVATE).edit();
				editor.putInt("PAGE_REPLACE_INDEX", index);
				editor.commit();
			} catch (Exception e) {
			}
		}

		/**
		 * Multiple mode needs a template and a numeric range with end >= start. refreshAd then
		 * also needs end > start and an http(s) template.
		 */
		@Override
		public boolean isNextEnabled() {
			if (getPageMode() == PageMode.MULTIPLE) {
				String url = getUrl();
				int start = getStartPage();
				int end = getEndPage();

				return url.length() > 0 && end >= start && start != -999 && end != -999;
			}

			return true;
		}

		public void setUrl(String url) {
			urlEdit.setText(url);
		}

		/**
		 * The index must be within the loaded list.
		 */
		public String getRandomPage(int index) {
			return randomPages.get(index);
		}
	}

	/**
	 * The in-app browser. It tracks the last finished URL in currentUrl and saves it as the home
	 * page. The save button starts the wizard through MSG_NEXT_STEP. Other panels reuse its
	 * DownloadWebView with their own clients, so its own client is attached only while it is
	 * visible.
	 */
	public class WebPanel extends BasePanel {
		private EditText addressEdit;
		private DownloadWebView webView;
		private View backButton, forwardButton, saveButton;
		private ProgressBar progressBar;
		private WebViewClient pageClient;		
		/**
		 * homeUrl is the home button's target from WEB_HOME_URL. firstTime decides whether the
		 * save notice is shown.
		 */
		private String homeUrl;
		private boolean firstTime;
		
		private String blockedUrl = null;
		/**
		 * Last URL the browser finished; other panels build URLs from it and restartWeb reloads
		 * it.
		 */
		private String currentUrl = "";
		/**
		 * Set by restartWeb so history is cleared again when the browser next appears.
		 */
		private boolean needClearHistory = false;

        public WebPanel(AppCompatActivity activity, DownloadCallback listener) {
			super(activity, listener);
		}

		/**
		 * WEB_HOME_URL overrides the locale default. It is separate from the HOME_URL key that
		 * saveHomeUrl writes on every page.
		 */
		private void loadPrefs() {
			SharedPreferences prefs = getSharedPreferences("common", Context.MODE_PRIVATE);

			if (Locale.getDefault().getLanguage().equals("ko")) {
				homeUrl = "http://www.naver.com";
			} else {
				homeUrl = "http://www.google.com";
			}

			homeUrl = prefs.getString("WEB_HOME_URL", homeUrl);
			firstTime = prefs.getBoolean("FIRST_TIME", true);
			DebugLog.log("FIRST", "LOAD FIRST TIME: " + firstTime);
		}

		private void markFirstTimeDone() {
			try {
				SharedPreferences.Editor editor = getSharedPreferences("common", MODE_PRIVATE).edit();
				editor.putBoolean("FIRST_TIME", false);
				editor.commit();
			} catch (Exception e) {
			}
		}

		@Override
		protected void bindViews() {
			// Looked up from the activity's layout like the views below.
			panelView = findViewById(R.id.frm_web);
			addressEdit = (EditText) activity.findViewById(R.id.edt_web);
			webView = (DownloadWebView) activity.findViewById(R.id.wv_web);
		    backButton = activity.findViewById(R.id.btn_web_left);
		    forwardButton =  activity.findViewById(R.id.btn_web_right);		    
		    saveButton = activity.findViewById(R.id.btn_web_save);
			progressBar = (ProgressBar) activity.findViewById(R.id.prg_web);
			progressBar.setVisibility(View.GONE);

			backButton.setEnabled(false);
			forwardButton.setEnabled(false);
			saveButton.setEnabled(false);

			webView.clearCache(true);
			// JavaScript is needed for the script saveServerData runs through the "Android"
			// bridge.
			webView.getSettings().setJavaScriptEnabled(true);

			loadPrefs();
			
			WebSettings webSettings = webView.getSettings();
		        
			webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
			webSettings.setDatabaseEnabled(true);
			webSettings.setDomStorageEnabled(true);			

			// When a page finishes, its URL fills the address bar, becomes currentUrl and is saved
			// as the start page; the navigation buttons follow the history. While a page loads,
			// the address bar is locked and saving is off.
			pageClient = new WebViewClient() {
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					
					if (url != null) {
						addressEdit.setText(url);
						currentUrl = url;

						saveHomeUrl(url);
					}

					backButton.setEnabled(view.canGoBack());
					forwardButton.setEnabled(view.canGoForward());
					saveButton.setEnabled(isNextEnabled());
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
					addressEdit.setFocusable(false);
					addressEdit.setFocusableInTouchMode(false);
					saveButton.setEnabled(false);
				}
			};

			// The progress bar is drawn only while the browser is on screen, since other panels
			// load pages in the same WebView.
			webView.setWebChromeClient(new WebChromeClient() {    	
	    	    @Override
	    	    public void onProgressChanged(WebView view, int progress) {
					super.onProgressChanged(view, progress);

					DebugLog.log("WEBVIEW", "PROGRESS : " + progress);

			    	if (panelView.getVisibility() != View.VISIBLE) return;
			    		    	    
			    	if (progress >= 100) {
	    	    		progressBar.setVisibility(View.GONE);
	    	    	} else {
	    	    		progressBar.setVisibility(View.VISIBLE);
	    	    	}
	    	    	
	    	    	progressBar.setProgress(progress);
	    	    }    	    
		    });

			View.OnClickListener clickListener = new View.OnClickListener() {				
				@Override
				public void onClick(View view) {
					switch (view.getId()) {					
						case R.id.btn_web_left:							
							// Buttons are disabled at once and enabled again by the next
							// onPageFinished.
							backButton.setEnabled(false);
							if (webView.canGoBack()) {
							    webView.goBack();
                            }
						    break;
						    
						case R.id.btn_web_right:							
							forwardButton.setEnabled(false);
							if (webView.canGoForward()) {
							    webView.goForward();
                            }
						    break;
						    
						case R.id.btn_web_save: {
							String url = webView.getUrl().toLowerCase();

							// Saving from these sites is not allowed
							if ((url.indexOf("webtoon.joara.com") < 0) &&
                                    (url.indexOf("webtoon-cms.joara.com") < 0) &&
                                    (url.indexOf("joara-cms.cinetoon.co.kr") < 0) &&
                                    (url.indexOf("yard.joara.com") < 0) &&
                                    (url.indexOf("www.joara.com") < 0) &&
                                    (url.indexOf("m.joara.com") < 0)) {
							    
                                DebugLog.log("FIRST", "FIRST TIME: " + firstTime);
                                // The first-time notice is shown but does not hold up the move to
                                // the next step; confirming it only records that it was seen.
                                if (firstTime) {
                                    showChoiceDialog(R.string.precautions,
                                            0,
                                            R.string.precautions_content,
                                            0,
                                            R.string.confirm,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    markFirstTimeDone();
                                                    firstTime = false;
                                                }
                                            });
                                }

								// Goes through the handler so the move uses the same refreshAd
								// path as the Next button.
								handler.sendEmptyMessage(MSG_NEXT_STEP);
							} else {
								showMessageRes(R.string.save_denied_url);
							}
						    break;
						}

						default:
							break;
					}			
				}
			};
			
			addressEdit.setOnKeyListener(new View.OnKeyListener() {				
				@Override
				public boolean onKey(View view, int key, KeyEvent event) {					
					if (key == KeyEvent.KEYCODE_ENTER) {
						if (event.getAction() == KeyEvent.ACTION_UP) {
							String url = addressEdit.getText().toString().trim();
							
							if (url.indexOf("://") < 0) {
							    url = "http://" + url;
                            }
							
							inputMethod.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);
							webView.loadUrl(url);
						}						
						return true;
					}
					return false;
				}
			});

			// Tapping the address bar unlocks it, selects its text and shows the keyboard.
			addressEdit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {				    
					DebugLog.log("TEST", "onClick - WebView Edit");
					EditText editText = (EditText) view;					    

					if (editText.isFocusable()) return;
					
					editText.setFocusable(true);
					editText.setFocusableInTouchMode(true);
					editText.requestFocus();
					editText.setSelection(0, editText.getText().toString().length());						
					
					inputMethod.showSoftInput(addressEdit, 0);				    
				}
			});
					
		    backButton.setOnClickListener(clickListener);
		    forwardButton.setOnClickListener(clickListener);
		    saveButton.setOnClickListener(clickListener);
		    
			activity.findViewById(R.id.btn_web_home).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					webView.loadUrl(homeUrl);					
				}
			});
			
			activity.findViewById(R.id.btn_web_setting).setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ActivityMain.this, ActivitySetting.class);
					intent.putExtra("HOME_URL", homeUrl);
					// 768 comes back in onActivityResult, which re-reads the home URL.
					startActivityForResult(intent, 768);												
				}
			});
		}
    	
    	/**
    	 * Locks the address bar again so the keyboard stays down.
    	 */
    	public void reset() {
    		addressEdit.setFocusable(false);
			addressEdit.setFocusableInTouchMode(false);
    	}  
    	
    	public String getCurrentUrl() {
			return currentUrl;
		}

		public DownloadWebView getWebView() {
			return webView;
		}

		/**
		 * Reloads the browser's last page after analysis or saving used the WebView, and asks for
		 * the history to be cleared now and again on the next show.
		 */
		public void restartWeb() {
            backButton.setEnabled(false);
            forwardButton.setEnabled(false);
            needClearHistory = true;

            webView.loadUrl(currentUrl);
            webView.clearHistory();
        }

        public void reloadPrefs() {
    		loadPrefs();
    	}
        			
		/**
		 * Only the visible browser gets its page client; hiding it removes the client so other
		 * panels can install their own.
		 */
		@Override
		public void setPanelVisible(int visibility) {
			panelView.setVisibility(visibility);

			if (visibility == View.VISIBLE) {
				if (needClearHistory) {
					webView.clearHistory();
					needClearHistory = false;
				}

				webView.setClient(pageClient, true);
			} else {
				inputMethod.hideSoftInputFromWindow(addressEdit.getWindowToken(), 0);
				webView.setClient(null, true);				
			}
		}

		/**
		 * Saving needs a non-empty address bar, and the current URL must differ from blockedUrl
		 * when that is set.
		 */
		@Override
		public boolean isNextEnabled() {
			boolean passed = addressEdit.length() > 0;

			if (blockedUrl != null && getCurrentUrl().equals(blockedUrl)) {
				passed = false;
			}

			return passed;
		}
		
		public void addJavascriptBridge(JsBridge bridge, String key) {
			webView.addJavascriptInterface(bridge, key);
		}

		/**
		 * While visible, Next is turned off during the load; the page client turns saving back on
		 * when the page finishes.
		 */
		public void loadUrl(String url) {
            if (panelView.getVisibility() == View.VISIBLE) {
                visibleListener.onResult(false, null);
            }

			addressEdit.setText(url);
			webView.loadUrl(url);
		}
	}

	/**
	 * Base of every wizard panel. Subclasses find their views in bindViews, show or hide
	 * themselves in setPanelVisible with any side effects, and say whether Next may be used.
	 */
	public abstract class BasePanel {
		protected View panelView;
		// Forwards the next-button state only while this panel is shown
		protected DownloadCallback visibleListener = new DownloadCallback() {
			@Override
			public void onResult(boolean success, Object obj) {
				if (listener == null) return;

				if (panelView.getVisibility() == View.VISIBLE) {
					listener.onResult(success, null);
				}
			}
		};
		/**
		 * null for SavePanel, which makes visibleListener ignore every result.
		 */
		private DownloadCallback listener = null;
		protected AppCompatActivity activity;

		/**
		 * bindViews and setPanelVisible run from this constructor, before the subclass's own field
		 * initializers, so those initializers run afterwards and overwrite anything set in
		 * bindViews. Views must therefore exist when a panel is built.
		 */
		public BasePanel(AppCompatActivity activity, DownloadCallback listener) {
			this.activity = activity;
			this.listener = listener;
			bindViews();
			setPanelVisible(View.GONE);
		}

		/**
		 * Called with View.VISIBLE or View.GONE by showStep, and with GONE once during
		 * construction.
		 */
		public abstract void setPanelVisible(int visibility);
		public abstract boolean isNextEnabled();
		protected abstract void bindViews();
	}

}
