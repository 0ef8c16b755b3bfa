/*
 * Drives the browser step of ActivityMain under Robolectric, with Browser standing in for the
 * WebView's client callbacks and key presses. Each test builds a fresh activity, acts through
 * clicks, key events and client callbacks, then checks views, stored preferences, requested
 * permissions and dialogs. Browser.answer presses a dialog button and idles the main looper, so
 * each dialog's effect can be checked right after it.
 */
package com.welderio.webdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;

import com.welderio.webdownload.network.AdBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Jobs 1, 2, 3 and 13: the browser, the settings, the storage permission and the SSL question. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    @Test
    public void browsesTwoPagesGoesBackAndClosesWithTheCacheEmptied() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        WebView web = main.findViewById(R.id.wv_web);
        EditText address = main.findViewById(R.id.edt_web);
        Browser.enter(address, "127.0.0.1:1/a");
        assertEquals("http://127.0.0.1:1/a", shadowOf(web).getLastLoadedUrl());
        // Save is enabled once a load finishes; with a single history entry, back stays disabled.
        Browser.finishLoad(web, "http://127.0.0.1:1/a");
        assertTrue(main.findViewById(R.id.btn_web_save).isEnabled());
        assertFalse(main.findViewById(R.id.btn_web_left).isEnabled());
        Browser.enter(address, "http://127.0.0.1:1/b");
        Browser.finishLoad(web, "http://127.0.0.1:1/b");
        assertEquals("http://127.0.0.1:1/b", address.getText().toString());
        assertTrue(main.findViewById(R.id.btn_web_left).isEnabled());
        // The page finished last is stored as HOME_URL, and a new activity loads it at start, as
        // the end of this test checks.
        assertEquals("http://127.0.0.1:1/b", main.getSharedPreferences("common", Context.MODE_PRIVATE).getString("HOME_URL", null));

        // Home follows the web home setting rather than HOME_URL, so it loads the default page
        // here.
        main.findViewById(R.id.btn_web_home).performClick();
        assertEquals("http://www.google.com", shadowOf(web).getLastLoadedUrl());

        // A path in the app's cache folder under APP_DIR; only the folder is made, and closing the
        // activity must remove it.
        File cached = new File(AdBaseActivity.APP_DIR + "/cache-435ag264gs53/x.jpg");
        cached.getParentFile().mkdirs();
        // While the web view can go back, each back press steps back in history instead of
        // finishing.
        while (web.canGoBack()) {
            main.onBackPressed();
            assertFalse(main.isFinishing());
        }
        // With no history left, back finishes the activity and the cache folder is gone.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        assertFalse(cached.getParentFile().exists());

        // A new activity opens on the page finished last, not on the default home.
        WebView next = Robolectric.buildActivity(ActivityMain.class).setup().get().findViewById(R.id.wv_web);
        assertEquals("http://127.0.0.1:1/b", shadowOf(next).getLastLoadedUrl());
    }

    @Test
    public void settingsStoreHomeUrlAndDividerAndHomeFollowsThem() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.btn_web_setting).performClick();
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class, intent).setup().get();
        ((EditText) setting.findViewById(R.id.edt_home_url)).setText("127.0.0.1:1/home");
        ((EditText) setting.findViewById(R.id.edt_text_divider)).setText("--\n--\n");
        // The divider text holds two line breaks and is shown as 3 lines.
        assertEquals("3 Lines", ((android.widget.TextView) setting.findViewById(R.id.txt_divider_lines)).getText().toString());
        android.content.SharedPreferences prefs = setting.getSharedPreferences("common", Context.MODE_PRIVATE);
        // Both values are stored as they are typed, with no save button; the missing scheme is
        // added, and the key differs from HOME_URL.
        assertEquals("http://127.0.0.1:1/home", prefs.getString("WEB_HOME_URL", null));
        assertEquals("--\n--\n", prefs.getString("TEXT_DIVIDER", null));
        setting.findViewById(R.id.btn_divider_help).performClick();
        assertEquals(setting.getString(R.string.help_text_divider), ShadowToast.getTextOfLatestToast());
        setting.findViewById(R.id.txt_privacy_policy).performClick();
        assertEquals(Intent.ACTION_VIEW, shadowOf(setting).getNextStartedActivity().getAction());

        // Even with a cancelled result, home follows the new setting, because it is read from
        // preferences.
        shadowOf(main).receiveResult(intent, Activity.RESULT_CANCELED, null);
        main.findViewById(R.id.btn_web_home).performClick();
        assertEquals("http://127.0.0.1:1/home", shadowOf((WebView) main.findViewById(R.id.wv_web)).getLastLoadedUrl());
    }

    /**
     * Both storage permissions, in the order the app requests them.
     */
    private static final String[] STORAGE = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};
    private static final int[] DENIED = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};

    @Test
    public void storageDenialAsksAgainThenCloses() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The first request at start uses code 512.
        assertEquals(512, shadowOf(main).getLastRequestedPermission().requestCode);
        assertEquals(List.of(STORAGE), List.of(shadowOf(main).getLastRequestedPermission().requestedPermissions));

        // With a rationale to show, a denial brings the retry question rather than the settings
        // notice.
        shadowOf(main.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[1], true);
        main.onRequestPermissionsResult(512, STORAGE, DENIED);
        AlertDialog retry = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.question_permissions_retry), shadowOf(retry).getMessage().toString());
        Browser.answer(DialogInterface.BUTTON_POSITIVE);
        // Agreeing asks again under code 513, and a second denial there closes the activity.
        assertEquals(513, shadowOf(main).getLastRequestedPermission().requestCode);
        assertFalse(main.isFinishing());
        main.onRequestPermissionsResult(513, STORAGE, DENIED);
        assertTrue(main.isFinishing());
    }

    @Test
    public void deniedForGoodShowsTheSettingsNoticeThatCloses() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // No rationale is set here, so the first denial is taken as final.
        main.onRequestPermissionsResult(512, STORAGE, DENIED);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.system_setting_for_permission), shadowOf(notice).getMessage().toString());
        Browser.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void sslErrorAsksToConnectOrCancel() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        WebView web = main.findViewById(R.id.wv_web);
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // The error is passed as null, since the test checks only the dialog and the handler.
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.notification_error_ssl_cert_invalid), shadowOf(dialog).getMessage().toString());
        // The positive button calls proceed; a second error answered with the negative button
        // calls cancel, so answers records both in order.
        Browser.answer(DialogInterface.BUTTON_POSITIVE);
        shadowOf(web).getWebViewClient().onReceivedSslError(web, handler, null);
        Browser.answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("proceed", "cancel"), answers);
    }
}
