/*
 * Robolectric tests of AdConfig parsing. Each test writes config lines into the activity's private
 * files, loads them with AdConfig.load under the AD_ITEM key, and compares the parsed slots as one
 * string. The cases cover which slot lines are kept, a failed load, the ten-slot limit, the
 * NATIONAL_CHECK and ADAM_JOMBIE lines, and the order in which nextSlot hands slots out.
 */
package com.welderio.webdownload.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AdConfigTest {
    /**
     * JUnit makes a new test object for each test, so every test gets its own activity to act as
     * the context for file access.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).create().get();

    /**
     * Mode 0 is private and overwrites, so each call replaces the file. The helper asserts
     * success, so use it only for configs that should load.
     */
    private AdConfig load(String... lines) throws Exception {
        try (FileOutputStream out = activity.openFileOutput("ads.txt", 0)) {
            out.write(String.join("\n", lines).getBytes());
        }
        AdConfig config = new AdConfig();
        assertTrue(config.load(activity, "ads.txt", "AD_ITEM"));
        return config;
    }

    /**
     * Writes each slot as network,period,clearTime,displayTime, separated by single spaces; a
     * config with no slots gives the empty string.
     */
    private static String slots(AdConfig config) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < config.getSlotCount(); i++) {
            AdSlot slot = config.getSlot(i);
            all.append(slot.network).append(',').append(slot.period).append(',').append(slot.clearTime).append(',').append(slot.displayTime).append(' ');
        }
        return all.toString().trim();
    }

    @Test
    public void slotLinesKeepKnownNetworksOnly() throws Exception {
        // Only the first and third lines survive. The commented line is skipped, Adam gives
        // network 2 just as adam does, and the unknown network, the three-field line and the zero
        // period are all dropped. ID_ADMOB only sets the unit id.
        AdConfig config = load("AD_ITEM admob,30,20,60", "// AD_ITEM adam,1,1,1", "AD_ITEM Adam,10,5,90",
                "AD_ITEM other,10,5,90", "AD_ITEM admob,30,20", "AD_ITEM admob,0,20,60", "ID_ADMOB unit-7");
        assertEquals("4,30,20,60 2,10,5,90", slots(config));
        assertEquals("unit-7", config.admobUnitId);
    }

    @Test
    public void aNonNumericFieldFailsTheLoadAndKeepsEarlierSlots() throws Exception {
        try (FileOutputStream out = activity.openFileOutput("bad.txt", 0)) {
            out.write("AD_ITEM admob,30,20,60\nAD_ITEM admob,x,20,60\nAD_ITEM adam,1,1,1".getBytes());
        }
        AdConfig config = new AdConfig();
        // Parsing stops at the non-numeric period: the first slot is kept and the adam line after
        // it never becomes a slot.
        assertFalse(config.load(activity, "bad.txt", "AD_ITEM"));
        assertEquals("4,30,20,60", slots(config));
        assertFalse(new AdConfig().load(activity, "missing.txt", "AD_ITEM"));
    }

    @Test
    public void atMostTenSlots() throws Exception {
        String[] lines = new String[12];
        // Periods run from 1 to 12, so keeping the first ten leaves slot 9 with period 10, and a
        // further addSlot is refused.
        for (int i = 0; i < lines.length; i++) lines[i] = "AD_ITEM admob," + (i + 1) + ",0,60";
        AdConfig config = load(lines);
        assertEquals(10, config.getSlotCount());
        assertEquals(10, config.getSlot(9).period);
        assertFalse(config.addSlot(new AdSlot(4, 1, 1, 1)));
    }

    @Test
    public void nationalCheckOutsideKoreaLeavesOneAdMobSlot() throws Exception {
        // Both adam slots are expected to give way to a single admob slot with period 60, clear
        // time 0 and display time 3000.
        assertEquals("4,60,0,3000", slots(load("AD_ITEM adam,10,5,90", "AD_ITEM adam,10,5,90", "NATIONAL_CHECK")));
    }

    @Test
    public void adamJombieRaisesTheOtherShortSlotOfTwo() throws Exception {
        // Only the non-adam slot of a two-slot config changes: 60 becomes 300 here, while a 90
        // next to an adam slot and a pair with no adam slot stay as they are.
        assertEquals("4,30,20,300 2,10,5,90", slots(load("AD_ITEM admob,30,20,60", "AD_ITEM adam,10,5,90", "ADAM_JOMBIE")));
        assertEquals("4,30,20,90 2,10,5,60", slots(load("AD_ITEM admob,30,20,90", "AD_ITEM adam,10,5,60", "ADAM_JOMBIE")));
        assertEquals("4,30,20,60 4,10,5,60", slots(load("AD_ITEM admob,30,20,60", "AD_ITEM admob,10,5,60", "ADAM_JOMBIE")));
        AdConfig single = load("AD_ITEM adam,10,5,60", "ADAM_JOMBIE");
        // With one slot the flag is expected to stay false.
        assertFalse(single.adamJombie);
    }

    @Test
    public void nextSlotWrapsAndResetEmpties() throws Exception {
        AdConfig config = load("AD_ITEM admob,1,0,60", "AD_ITEM adam,2,0,60", "AD_ITEM admob,3,0,60");
        int[] periods = new int[4];
        // Four calls over three slots show the wrap: periods 1, 2, 3, then 1 again.
        for (int i = 0; i < periods.length; i++) periods[i] = config.nextSlot().period;
        assertEquals("[1, 2, 3, 1]", java.util.Arrays.toString(periods));
        config.reset();
        assertEquals(null, config.nextSlot());
    }
}
