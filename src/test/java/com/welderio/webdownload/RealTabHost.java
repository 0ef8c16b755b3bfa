/*
 * Registers placeholder shadows for TabHost and TabSpec that add no behaviour, so the framework's
 * own TabHost code runs under Robolectric.
 */
package com.welderio.webdownload;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own TabHost shadows keep tabs in a list and add no tab views; these empty shadows
 * take their place so that the real TabHost runs (robolectric.properties names them).
 */
@Implements(TabHost.class)
public class RealTabHost extends ShadowViewGroup {
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
