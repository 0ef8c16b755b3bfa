/*
 * Saves the text or HTML of pages that a local Browser server provides, and compares the files
 * written under AdBaseActivity.APP_DIR with exact expected strings. start fills the pages map and
 * sets server, main and first. page, next and save then drive the page step, the text selection
 * step and the name step in that order. play waits on the web view until a given text view shows
 * the expected text. The server is stopped after each test.
 */
package com.welderio.webdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TabHost;
import android.widget.TextView;

import com.welderio.webdownload.network.AdBaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/** Jobs 7, 8 and 9: the text of one page and of numbered pages, and the HTML of pages. */
@RunWith(RobolectricTestRunner.class)
public class TextJobsTest {
    /**
     * Every saved text file is expected to begin with this byte-order mark, so each expected
     * content is prefixed with it.
     */
    private static final String BOM = "\uFEFF";
    private final Map<String, String> pages = new HashMap<>();
    private Browser server;
    private ActivityMain main;
    private String first;

    /**
     * Each fixture page has six text pieces: "Home link", "Other", "Title n", two paragraphs and
     * "foot n". The comment and the script add no text. The default selection is the title and the
     * two paragraphs, which gives "3 of 6 selected".
     */
    private static String html(int page) {
        return "<div id=\"menu\"><a href=\"/x\">Home link</a> <a>Other</a></div>\n<h2 class=\"title\">Title " + page + "</h2>\n"
                + "<div class=\"content\"><!-- note --><p>First paragraph of page " + page + " with enough words.</p>\n"
                + "<script>var x = 1;</script><p>Second and last paragraph here.</p></div><div class=\"footer\">foot " + page + "</div>";
    }

    private void start(String... paths) throws Exception {
        server = new Browser(new HashMap<>());
        // The page number is taken from the last character of the path, so "/p/2" gives '2' - '0'
        // = 2. This works only for paths that end in a single digit.
        for (String path : paths) pages.put(server.url(path), html(path.charAt(path.length() - 1) - '0'));
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        first = server.url(paths[0]);
        Browser.open(main, first);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** From the web step: the page step with the content type and, for from > 0, numbered pages. */
    private void page(int type, int from, int to) {
        main.findViewById(R.id.btn_web_save).performClick();
        Browser.idle();
        ((RadioGroup) main.findViewById(R.id.rg_page_type)).check(type);
        // Numbered pages use "/p/###" with from..to, so the addresses built from the placeholder
        // match the paths passed to start.
        if (from > 0) {
            ((RadioGroup) main.findViewById(R.id.rg_page_qty)).check(R.id.rb_page_qty2);
            ((EditText) main.findViewById(R.id.edt_page_url)).setText(server.url("/p/###"));
            ((EditText) main.findViewById(R.id.edt_page_start)).setText("" + from);
            ((EditText) main.findViewById(R.id.edt_page_end)).setText("" + to);
        }
        next();
    }

    private void next() {
        main.findViewById(R.id.btn_next).performClick();
        Browser.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean play(int id, String expected) {
        // Browser.play receives the web view, the first URL and the pages map, and stops once the
        // text view contains the expected text. Callers assert that the returned boolean is true.
        return Browser.play(main.findViewById(R.id.wv_web), first, pages, () -> text(id).contains(expected));
    }

    /** On the name step: the name and the zip and sum boxes; then saves. */
    private void save(String name, boolean zip, boolean sum) {
        ((CheckBox) main.findViewById(R.id.chk_name_zip)).setChecked(zip);
        ((CheckBox) main.findViewById(R.id.chk_name_sum)).setChecked(sum);
        ((EditText) main.findViewById(R.id.edt_name_folder)).setText(name);
        next();
        // The save counts as done only when the result view reports success, so the files can be
        // read right after.
        assertTrue(play(R.id.txt_save_result, "Finish (success)"));
    }

    private static String read(File file) throws Exception {
        // Reading the file as UTF-8 turns the byte-order mark into the single character held in
        // BOM.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void textOfOnePageIsSelectedPreviewedAndSaved() throws Exception {
        start("/p/1");
        page(R.id.rb_page_type3, 0, 0);
        assertTrue(play(R.id.txt_text_selected_count, "3 of 6 selected"));
        ListView list = main.findViewById(R.id.lst_text_main);
        // Rows follow document order, so row 0 is the first menu link.
        assertEquals("Home link", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.txt_tag_text)).getText().toString());
        TabHost tabs = main.findViewById(R.id.tab_text);
        tabs.setCurrentTab(1);
        // The preview joins the selected pieces with \r\n.
        assertEquals("Title 1\r\nFirst paragraph of page 1 with enough words.\r\nSecond and last paragraph here.", text(R.id.txt_text_preview));

        ((CheckBox) main.findViewById(R.id.chk_text_all)).setChecked(true);
        assertEquals("6 of 6 selected", text(R.id.txt_text_selected_count));
        ((CheckBox) main.findViewById(R.id.chk_text_all)).setChecked(false);
        assertEquals("0 of 6 selected", text(R.id.txt_text_selected_count));
        next();
        // With nothing selected, next refuses to go on.
        assertEquals(main.getString(R.string.no_save_data), ShadowToast.getTextOfLatestToast());
        list.performItemClick(null, 3, 3);
        // Rows 3 and 5 are the first paragraph and the footer.
        list.performItemClick(null, 5, 5);
        assertEquals("2 of 6 selected", text(R.id.txt_text_selected_count));
        ((CheckBox) main.findViewById(R.id.chk_text_rows_separate)).setChecked(true);
        // Switching away from the preview tab and back rebuilds the preview, so the separate-rows
        // box now adds an empty line between the rows.
        tabs.setCurrentTab(0);
        tabs.setCurrentTab(1);
        assertEquals("First paragraph of page 1 with enough words.\r\n\r\nfoot 1", text(R.id.txt_text_preview));

        next();
        save("one", false, false);
        // The saved file is the preview text prefixed with the byte-order mark.
        assertEquals(BOM + "First paragraph of page 1 with enough words.\r\n\r\nfoot 1", read(new File(AdBaseActivity.APP_DIR, "one.txt")));
    }

    private AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void clickRow(ListView list, int row, int button) {
        // A row view is built fresh from the adapter and its button is clicked. The button acts on
        // that row even though the view is not attached to the list.
        list.getAdapter().getView(row, null, list).findViewById(button).performClick();
        Browser.idle();
    }

    @Test
    public void textOfNumberedPagesFollowsTheConditionsIntoAFolderAZipOrOneFile() throws Exception {
        start("/p/1", "/p/2");
        page(R.id.rb_page_type3, 1, 2);
        assertTrue(play(R.id.txt_text_selected_count, "3 of 6 selected"));
        ListView items = main.findViewById(R.id.lst_text_main);
        ListView conditions = main.findViewById(R.id.lst_text_condition);
        assertEquals(6, conditions.getAdapter().getCount());

        clickRow(conditions, 1, R.id.ib_remove);
        // Removing a condition first asks, naming it by its tag and class. Answering positive
        // brings the list from 6 down to 5.
        assertEquals(main.getString(R.string.question_condition_delete, main.getString(R.string.add), "h2(class=title)"),
                shadowOf(dialog()).getMessage().toString());
        Browser.answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(5, conditions.getAdapter().getCount());

        clickRow(conditions, 4, R.id.ib_remove);
        // For row 4 the button opens an editing dialog instead of the delete question. Saving it
        // unchanged is refused for lacking a child tag name, and cancel leaves the list at 5.
        dialog().findViewById(R.id.btn_save).performClick();
        assertEquals(main.getString(R.string.msg_not_exist_child_tag_name), ShadowToast.getTextOfLatestToast());
        dialog().findViewById(R.id.btn_cancel).performClick();

        clickRow(items, 5, R.id.ib_add);
        // Adding from item row 5, the footer, opens a condition dialog filled from that node: its
        // class, and body as its parent.
        assertEquals("footer", ((EditText) dialog().findViewById(R.id.edt_child_class)).getText().toString());
        assertEquals("body", ((EditText) dialog().findViewById(R.id.edt_parent_name)).getText().toString());
        dialog().findViewById(R.id.btn_save).performClick();
        assertEquals(6, conditions.getAdapter().getCount());
        // The title rule is gone and the footer rule is added, so the count stays at 3: the two
        // paragraphs and the footer.
        assertEquals("3 of 6 selected", text(R.id.txt_text_selected_count));

        conditions.performItemClick(null, 4, 4);
        assertEquals(main.getString(R.string.condition_add_info, "body", "div(class=footer)"), text(R.id.txt_text_condition_info));
        main.findViewById(R.id.txt_text_condition_update).performClick();
        ((EditText) dialog().findViewById(R.id.edt_child_class)).setText("");
        ((EditText) dialog().findViewById(R.id.edt_child_id)).setText("menu");
        ((EditText) dialog().findViewById(R.id.edt_parent_name)).setText("");
        dialog().findViewById(R.id.btn_save).performClick();
        // Changing the footer rule to div(id=menu) with no parent selects the two menu links as
        // well as the paragraphs, which gives 4.
        assertEquals("4 of 6 selected", text(R.id.txt_text_selected_count));
        assertEquals(main.getString(R.string.condition_add_info, "", "div(id=menu)"), text(R.id.txt_text_condition_info));

        next();
        ((CheckBox) main.findViewById(R.id.chk_name_zip)).setChecked(true);
        // Ticking zip disables the sum box, so the two outputs cannot both be chosen.
        assertFalse(main.findViewById(R.id.chk_name_sum).isEnabled());
        // save unticks zip again, so each page is written to folder/<number>.txt.
        save("folder", false, false);
        for (int page = 1; page <= 2; page++) {
            assertEquals(BOM + "Home link\r\nOther\r\nFirst paragraph of page " + page + " with enough words.\r\nSecond and last paragraph here.",
                    read(new File(AdBaseActivity.APP_DIR, "folder/" + page + ".txt")));
        }

        main.onBackPressed();
        page(R.id.rb_page_type3, 1, 2);
        // A new run starts again from 3 selected, so the edited conditions are not carried over to
        // the next save.
        assertTrue(play(R.id.txt_text_selected_count, "3 of 6 selected"));
        next();
        save("zipped", true, false);
        try (ZipFile zip = new ZipFile(new File(AdBaseActivity.APP_DIR, "zipped.zip"))) {
            assertEquals(BOM + "Title 2\r\nFirst paragraph of page 2 with enough words.\r\nSecond and last paragraph here.",
                    new String(zip.getInputStream(zip.getEntry("2.txt")).readAllBytes(), StandardCharsets.UTF_8));
        }

        // The TEXT_DIVIDER value in the "common" preferences is placed between pages in the summed
        // file, with \r\n on each side.
        main.getSharedPreferences("common", Context.MODE_PRIVATE).edit().putString("TEXT_DIVIDER", "=====").commit();
        main.onBackPressed();
        page(R.id.rb_page_type3, 1, 2);
        assertTrue(play(R.id.txt_text_selected_count, "3 of 6 selected"));
        next();
        save("summed", false, true);
        assertEquals(BOM + "Title 1\r\nFirst paragraph of page 1 with enough words.\r\nSecond and last paragraph here.\r\n=====\r\n"
                + "Title 2\r\nFirst paragraph of page 2 with enough words.\r\nSecond and last paragraph here.",
                read(new File(AdBaseActivity.APP_DIR, "summed.txt")));
    }

    @Test
    public void htmlOfOnePageAndOfNumberedPagesIsSavedWrapped() throws Exception {
        start("/p/1", "/p/2", "/p/3");
        page(R.id.rb_page_type1, 0, 0);
        save("page", false, false);
        // HTML is saved wrapped in <html> and </html> lines, and the page source is kept unchanged
        // between them.
        assertEquals(BOM + "<html>\r\n" + html(1) + "\r\n</html>", read(new File(AdBaseActivity.APP_DIR, "page.txt")));

        main.onBackPressed();
        // Page 3 is made to fail. The save still reports success: pages 1 and 2 are written and no
        // file is made for 3.
        Browser.failing.add(server.url("/p/3"));
        page(R.id.rb_page_type1, 1, 3);
        save("pages", false, false);
        assertEquals(BOM + "<html>\r\n" + html(2) + "\r\n</html>", read(new File(AdBaseActivity.APP_DIR, "pages/2.txt")));
        assertTrue(new File(AdBaseActivity.APP_DIR, "pages/1.txt").exists());
        assertFalse(new File(AdBaseActivity.APP_DIR, "pages/3.txt").exists());
    }
}
