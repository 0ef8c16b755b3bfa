/*
 * Checks the app's start-up report and its ad banners against a Browser server. Before each test
 * the server is set to answer the ad list path with fixed ad data, and the webdownload.server
 * property points the app at it; after each test the property is set back and the server stopped.
 * Tests wait for the background request through serverdata.txt or the request log, then check the
 * stored data and whether a shown banner is in the ad frame.
 */
package com.welderio.webdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.gms.ads.AdView;
import com.welderio.webdownload.network.AdBaseActivity;
import com.welderio.webdownload.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {
    private Browser server;
    private final Map<String, Object> responses = new HashMap<>();

    private void answerAdData(String adData) {
        // The ad string is wrapped in a JSON object whose result is 1.
        responses.put("/webdownload/ad/list", "{\"result\":1,\"data\":{\"ad_data\":\"" + adData + "\"}}");
    }

    @Before
    public void startServer() throws Exception {
        answerAdData("AD_ITEM=admob,30,20,60&ID_ADMOB=unit-1");
        server = new Browser(responses);
        System.setProperty("webdownload.server", server.url(""));
    }

    @After
    public void stopServer() {
        System.setProperty("webdownload.server", "http://127.0.0.1:3000");
        server.stop();
    }

    private static boolean hasBanner(ViewGroup frame) {
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (frame.getChildAt(i) instanceof AdView && frame.getChildAt(i).isShown()) return true;
        }
        return false;
    }

    @Test
    public void startReportsNewUserSavesAdDataAndBannerFollowsWebStep() throws Exception {
        // Emptying the app folder makes this start count as a new user, first time today.
        FileUtils.deleteFiles(new File(AdBaseActivity.APP_DIR), false);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        File data = main.getFileStreamPath("serverdata.txt");
        assertTrue(Browser.idleUntil(data::exists));
        String report = server.requests.get(0);
        assertTrue(report, report.startsWith("/webdownload/ad/list "));
        for (String param : new String[]{"new_user=1", "is_first_time_today=1", "language=en", "versionCode=1",
                "packageName=com.welderio.webdownload"}) {
            assertTrue(report, report.contains(param));
        }
        // The ad string's &-separated name=value pairs are stored one per line, with a space
        // between name and value.
        assertEquals("AD_ITEM admob,30,20,60\nID_ADMOB unit-1", new String(Files.readAllBytes(data.toPath())));

        WebView web = main.findViewById(R.id.wv_web);
        Browser.finishLoad(web, server.url("/page"));
        main.findViewById(R.id.btn_web_save).performClick();
        Browser.idle();
        ViewGroup ads = main.findViewById(R.id.frm_ad);
        assertTrue(hasBanner(ads));
        // Going back to the web step hides the banner.
        main.onBackPressed();
        assertFalse(hasBanner(ads));

        // A second start in the same test is reported as neither a new user nor first today.
        Robolectric.buildActivity(ActivityMain.class).setup();
        assertTrue(Browser.idleUntil(() -> server.requests.size() > 1));
        assertTrue(server.requests.get(1).contains("new_user=0&is_first_time_today=0"));
    }

    @Test
    public void bannersRotatePastASecondSlotOfTheSameNetwork() {
        // With these three slots, the banner shown on the save step is gone after 1.5 seconds of
        // looper time.
        answerAdData("AD_ITEM=admob,30,20,1&AD_ITEM=admob,30,20,1&AD_ITEM=adam,30,20,1&ID_ADMOB=unit-1");
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(Browser.idleUntil(() -> main.getFileStreamPath("serverdata.txt").exists()));
        Browser.finishLoad(main.findViewById(R.id.wv_web), server.url("/page"));
        main.findViewById(R.id.btn_web_save).performClick();
        Browser.idle();
        ViewGroup ads = main.findViewById(R.id.frm_ad);
        assertTrue(hasBanner(ads));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertFalse(hasBanner(ads));
    }
}
