/*
 * Drives ActivityMain through its save flow under Robolectric and checks which frame is visible
 * and which toast or dialog each step raises. startOnPage builds the activity, opens a URL and
 * clicks the web save button, which reaches the page step. It also sets the shared main field, so
 * it must run first in every test because each other helper reads main. The tests put files in the
 * AdBaseActivity folders before the flow starts, and those files decide what the page and name
 * steps offer.
 */
package com.welderio.webdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.welderio.webdownload.network.AdBaseActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Jobs 4, 10 and 11: the page step, the name step and cancelling a save. */
@RunWith(RobolectricTestRunner.class)
public class StepsTest {
    private ActivityMain main;

    /**
     * Browser.idle follows the click so the assertions see the page step the click opened,
     * including the dialog it raises.
     */
    private ActivityMain startOnPage(String url) {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Browser.open(main, url);
        main.findViewById(R.id.btn_web_save).performClick();
        Browser.idle();
        return main;
    }

    private String text(int id) {
        return ((android.widget.TextView) main.findViewById(id)).getText().toString();
    }

    private void set(int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    /**
     * An expectedToast of 0 skips the check. Callers pass 0 when the step answers with a dialog or
     * with a toast that takes a format argument, and then assert that result themselves.
     */
    private void next(int expectedToast) {
        main.findViewById(R.id.btn_next).performClick();
        Browser.idle();
        if (expectedToast != 0) assertEquals(main.getString(expectedToast), ShadowToast.getTextOfLatestToast());
    }

    private boolean shown(int id) {
        return main.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void pageStepChecksItsInputAndLoadsAPageList() throws Exception {
        // The list step reads files from this folder.
        File dir = new File(AdBaseActivity.RANDOM_DIR);
        dir.mkdirs();
        // a.txt has three non-empty lines out of four, so choosing it later fills start 1 and end
        // 3. The blank line is not counted.
        Files.write(new File(dir, "a.txt").toPath(), "10\n\n20\n30\n".getBytes());
        Files.write(new File(dir, "b.txt").toPath(), "x".getBytes());
        // c.dat is not a .txt file, so the spinner count of 3 is a.txt, b.txt and the entry at
        // position 0, which counts as nothing chosen.
        Files.write(new File(dir, "c.dat").toPath(), "y".getBytes());
        startOnPage("http://127.0.0.1:1/list");
        assertTrue(shown(R.id.frm_page));
        assertEquals("http://127.0.0.1:1/list", text(R.id.edt_page_url));
        // Entering the page step opens the precautions dialog.
        assertEquals(main.getString(R.string.precautions), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        ((RadioGroup) main.findViewById(R.id.rg_page_qty)).check(R.id.rb_page_qty2);
        set(R.id.edt_page_url, "ftp://127.0.0.1:1/###");
        // The address is checked in this order: the scheme first, then the ### placeholder, then
        // whether start and end are numbers, then their order.
        next(R.string.msg_not_http_address_type);
        set(R.id.edt_page_url, "http://127.0.0.1:1/p");
        next(0);
        // This toast is formatted with the placeholder text, so next(0) is used and the message is
        // built with getString and "###".
        assertEquals(main.getString(R.string.msg_replace_word_not_in_multiple_page, "###"), ShadowToast.getTextOfLatestToast());
        set(R.id.edt_page_url, "http://127.0.0.1:1/p/###");
        set(R.id.edt_page_start, "a");
        next(R.string.msg_start_and_end_is_not_number_in_multiple_page);
        set(R.id.edt_page_start, "5");
        set(R.id.edt_page_end, "5");
        // A start of 5 and an end of 5 are refused, so the end must be strictly greater than the
        // start.
        next(R.string.msg_end_small_then_start_in_multiple_page);
        assertTrue(shown(R.id.frm_page));

        ((RadioGroup) main.findViewById(R.id.rg_page_qty)).check(R.id.rb_page_qty3);
        next(R.string.error_no_select_random_file);
        Spinner lists = main.findViewById(R.id.spn_page_random);
        assertEquals(3, lists.getCount());
        // The order of the two .txt files in the spinner is not assumed, so the test picks
        // whichever position holds a.txt.
        int a = lists.getItemAtPosition(1).equals("a.txt") ? 1 : 2;
        lists.setSelection(a);
        // The start and end fields are filled only once the chosen file has been read, so the test
        // waits for the end field instead of asserting at once.
        assertTrue(Browser.idleUntil(() -> text(R.id.edt_page_end).equals("3")));
        assertEquals("1", text(R.id.edt_page_start));

        next(0);
        // Under Robolectric the step finds no Wi-Fi and asks before going on. Answering negative
        // keeps the page step.
        assertEquals(main.getString(R.string.question_wifi_not_connected), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Browser.answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shown(R.id.frm_page));

        // Back from the filter step the list is chosen anew.
        next(0);
        Browser.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(R.id.frm_filter));
        main.findViewById(R.id.btn_prev).performClick();
        Browser.idle();
        // Without this reset, the toast left over from the earlier empty-list check would satisfy
        // the assertion even if no new toast appeared.
        ShadowToast.reset();
        next(R.string.error_no_select_random_file);
        assertTrue(shown(R.id.frm_page));
    }

    @Test
    public void blockedSiteIsNotSaved() {
        // A save from this host is refused at the web step, and the step does not change.
        startOnPage("http://m.joara.com/book");
        assertEquals(main.getString(R.string.save_denied_url), ShadowToast.getTextOfLatestToast());
        assertTrue(shown(R.id.frm_web));
    }

    @Test
    public void nameStepOffersAFreeDateNameAndRefusesEmptyOrTakenNames() throws Exception {
        // The name step offers today's date. Because today's .txt already exists, the test expects
        // the suffix (1).
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        new File(AdBaseActivity.APP_DIR).mkdirs();
        Files.write(new File(AdBaseActivity.APP_DIR, today + ".txt").toPath(), new byte[1]);
        Files.write(new File(AdBaseActivity.APP_DIR, "taken.txt").toPath(), new byte[1]);
        startOnPage("http://127.0.0.1:1/page");
        ((RadioGroup) main.findViewById(R.id.rg_page_type)).check(R.id.rb_page_type1);
        next(0);
        assertTrue(shown(R.id.frm_name));
        assertEquals(today + "(1)", text(R.id.edt_name_folder));

        set(R.id.edt_name_folder, "a:b*c?d");
        // The characters : * and ? are removed from the field as soon as the text is set, before
        // next is clicked.
        assertEquals("abcd", text(R.id.edt_name_folder));
        set(R.id.edt_name_folder, " ");
        // A name made only of a space counts as empty.
        next(R.string.input_save_file_name);
        set(R.id.edt_name_folder, "taken");
        // An existing taken.txt blocks the name "taken", so the check looks for the .txt file of
        // that name.
        next(R.string.name_exist);
        assertTrue(shown(R.id.frm_name));
    }

    @Test
    public void backDuringSaveAsksThenCancelsAndRemovesTheEmptyOutput() {
        startOnPage("http://127.0.0.1:1/page");
        ((RadioGroup) main.findViewById(R.id.rg_page_type)).check(R.id.rb_page_type1);
        ((RadioGroup) main.findViewById(R.id.rg_page_qty)).check(R.id.rb_page_qty2);
        set(R.id.edt_page_url, "http://127.0.0.1:1/p/###");
        set(R.id.edt_page_start, "1");
        set(R.id.edt_page_end, "3");
        next(0);
        set(R.id.edt_name_folder, "cancelled");
        next(0);
        File folder = new File(AdBaseActivity.APP_DIR, "cancelled");
        assertTrue(shown(R.id.frm_save));
        // The output folder for numbered pages exists as soon as the save step starts.
        assertTrue(folder.isDirectory());

        // Back during a save asks first. Answering positive returns to the web step and deletes
        // the folder, which is still empty.
        main.onBackPressed();
        assertEquals(main.getString(R.string.question_cancel_download), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        Browser.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(shown(R.id.frm_web));
        assertFalse(folder.exists());
    }
}
