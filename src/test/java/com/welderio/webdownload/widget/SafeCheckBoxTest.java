/*
 * Checks that setCheckedSilently changes the state and calls the listener only when its second
 * argument is true, and that the listener is still set afterwards.
 */
package com.welderio.webdownload.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SafeCheckBoxTest {
    @Test
    public void silentChangeSkipsTheListenerAndKeepsIt() {
        SafeCheckBox box = new SafeCheckBox(RuntimeEnvironment.getApplication());
        List<Boolean> heard = new ArrayList<>();
        box.setOnCheckedChangeListener((button, checked) -> heard.add(checked));
        // false as the second argument skips the listener, yet the box is checked.
        box.setCheckedSilently(true, false);
        assertTrue(box.isChecked());
        assertEquals(List.of(), heard);
        box.setCheckedSilently(false, true);
        box.toggle();
        // The silent change reports false, and toggle shows the listener is still attached.
        assertEquals(List.of(false, true), heard);
    }
}
