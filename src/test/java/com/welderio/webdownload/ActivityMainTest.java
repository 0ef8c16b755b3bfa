/*
 * Checks under Robolectric that the main activity opens on the web step, with the web frame shown,
 * the main frame hidden and the default home page loaded, and that the settings button starts the
 * settings activity for a result.
 */
package com.welderio.webdownload;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    @Test
    public void startsOnWebStepAndOpensSettingsWithHomeUrl() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(View.VISIBLE, main.findViewById(R.id.frm_web).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.frm_main).getVisibility());
        assertEquals("http://www.google.com", shadowOf((WebView) main.findViewById(R.id.wv_web)).getLastLoadedUrl());

        main.findViewById(R.id.btn_web_setting).performClick();
        // The intent started for a result is replayed into ActivitySetting, so its home URL field
        // shows the page main handed over.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivitySetting setting = Robolectric.buildActivity(ActivitySetting.class, intent).setup().get();
        assertEquals("http://www.google.com", ((EditText) setting.findViewById(R.id.edt_home_url)).getText().toString());
    }
}
