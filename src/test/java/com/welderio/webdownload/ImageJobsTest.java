/*
 * Runs the image-saving jobs end to end: a Browser server serves pages and images, the WebView's
 * archive is replaced with fixed MHTML, and Browser.play answers the app's loads and script
 * requests until a count or result text appears. serve sets up the state the tests share (images,
 * server, activity, first page) and leaves the app past the save button; next presses the next
 * button and idles. Each test then walks the filter, naming and save steps and checks the grid,
 * the counts and the files written under APP_DIR.
 */
package com.welderio.webdownload;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.welderio.webdownload.network.AdBaseActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

/** Jobs 5 and 6: the images of one page, and of numbered pages. */
@RunWith(RobolectricTestRunner.class)
public class ImageJobsTest {
    /**
     * Server path to response body; pages maps a full URL to the html that script requests on that
     * page receive.
     */
    private final Map<String, Object> files = new HashMap<>();
    private final Map<String, String> pages = new HashMap<>();
    private Browser server;
    private ActivityMain main;
    private byte[] a, b, tiny, extra;
    private String first;

    /** Serves pages whose html shows a, b, a again and tiny; their archive also holds a and extra. */
    private void serve(String... paths) throws Exception {
        // Different seeds and sizes keep the four images apart by bytes and by dimensions; tiny is
        // 2 by 2 so that it shows in bytes rather than KB.
        a = Browser.png(40, 40, 1);
        b = Browser.png(30, 50, 2);
        tiny = Browser.png(2, 2, 3);
        extra = Browser.png(20, 20, 4);
        files.put("/a.png", a);
        files.put("/b.png", b);
        files.put("/tiny.png", tiny);
        server = new Browser(files);
        for (String path : paths) {
            // The html repeats a, mixes quote styles, adds spaces and uses one absolute src; with
            // the archive's a and extra, the expected count of 4 means each image is counted once.
            pages.put(server.url(path), "<p>pictures</p><img src=\"/a.png\"><img class=\"x\" src=\"/b.png\">"
                    + "<img src='/a.png'>< img  alt=\"t\" src=\"" + server.url("/tiny.png") + "\">");
        }
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Each image part carries a Content-Location on the server; a repeats an html image, while
        // extra is found only in the archive.
        Browser.archiveWith(main.findViewById(R.id.wv_web), "MIME-Version: 1.0\nContent-Type: multipart/related;\n"
                + "\tboundary=\"----Boundary-1\"\n\n------Boundary-1\nContent-Type: text/html\n\n<html></html>\n"
                + part("a.png", a) + part("extra.png", extra) + "------Boundary-1--\n");
        first = server.url(paths[0]);
        Browser.open(main, first);
        // Save moves the app from the browser to the job steps, which the tests then walk with
        // next.
        main.findViewById(R.id.btn_web_save).performClick();
        Browser.idle();
    }

    private String part(String name, byte[] bytes) {
        // The MIME encoder breaks lines with CRLF; dropping "\r" keeps the LF line ends used in
        // the rest of the text.
        return "------Boundary-1\nContent-Type: image/png\nContent-Transfer-Encoding: base64\nContent-Location: "
                + server.url("/" + name) + "\n\n" + Base64.getMimeEncoder().encodeToString(bytes).replace("\r", "") + "\n\n";
    }

    @After
    public void stop() {
        server.stop();
    }

    private void next() {
        main.findViewById(R.id.btn_next).performClick();
        Browser.idle();
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private boolean play(String expected) {
        // Texts starting with "Count" are waited for on the filter count, all others on the save
        // result.
        return Browser.play(main.findViewById(R.id.wv_web), first, pages, () -> text(expected.startsWith("Count") ? R.id.txt_filter_image_count : R.id.txt_save_result).contains(expected));
    }

    @Test
    public void imagesOfOnePageAreFilteredAndZippedAndNothingKeptLeavesNoFile() throws Exception {
        serve("/page");
        next();
        assertTrue(play("Count : 4 / 4"));
        GridView grid = main.findViewById(R.id.lst_filter_images);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            android.view.View cell = grid.getAdapter().getView(i, null, grid);
            shown.append(((TextView) cell.findViewById(R.id.txt_image_size)).getText()).append(' ')
                    .append(((TextView) cell.findViewById(R.id.txt_image_info)).getText()).append("; ");
        }
        // Sizes are rounded up to whole KB, so a 1500-byte file shows (1500 + 1023) / 1024 = 2KB,
        // while tiny shows its byte count.
        assertEquals("40 X 40 image/png, " + (a.length + 1023) / 1024 + "KB; 30 X 50 image/png, " + (b.length + 1023) / 1024
                + "KB; 2 X 2 image/png, " + tiny.length + "Byte; 20 X 20 image/png, " + (extra.length + 1023) / 1024 + "KB; ", shown.toString());

        // The first item of the add dialog opens the size field; a value of 1 leaves 3 of the 4
        // images.
        main.findViewById(R.id.ib_filter_add).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ((EditText) main.findViewById(R.id.edt_filter_size)).setText("1");
        assertEquals("Count : 3 / 4", text(R.id.txt_filter_image_count));
        // Clicking a cell drops that image; index 1 is b here, so a and extra are left and saved
        // as 0.png and 1.png.
        grid.getAdapter().getView(1, null, grid).performClick();
        assertEquals("Count : 2 / 4", text(R.id.txt_filter_image_count));

        next();
        ((android.widget.CheckBox) main.findViewById(R.id.chk_name_zip)).setChecked(true);
        ((RadioGroup) main.findViewById(R.id.rg_zip_type)).check(R.id.rb_zip_type2);
        ((EditText) main.findViewById(R.id.edt_name_folder)).setText("one");
        next();
        assertTrue(play("Finish (success)"));
        // The second zip type writes a .wtz file named after the folder field.
        try (ZipFile zip = new ZipFile(new File(AdBaseActivity.APP_DIR, "one.wtz"))) {
            assertEquals(2, zip.size());
            assertArrayEquals(a, zip.getInputStream(zip.getEntry("0.png")).readAllBytes());
            assertArrayEquals(extra, zip.getInputStream(zip.getEntry("1.png")).readAllBytes());
        }

        // Back returns to the browser, and the same page is saved again from the start.
        main.onBackPressed();
        main.findViewById(R.id.btn_web_save).performClick();
        Browser.idle();
        next();
        assertTrue(play("Count : 4 / 4"));
        ((android.widget.CheckBox) main.findViewById(R.id.chk_filter_total)).setChecked(false);
        // Unchecking total keeps no image, so the save ends in failure and writes no zip.
        assertEquals("Count : 0 / 4", text(R.id.txt_filter_image_count));
        next();
        ((RadioGroup) main.findViewById(R.id.rg_zip_type)).check(R.id.rb_zip_type1);
        ((EditText) main.findViewById(R.id.edt_name_folder)).setText("none");
        next();
        assertTrue(play("Finish (fail)"));
        assertFalse(new File(AdBaseActivity.APP_DIR, "none.zip").exists());
    }

    @Test
    public void aDownloadWithoutAFileNameThatCannotBeQueuedIsSkipped() throws Exception {
        a = Browser.png(40, 40, 1);
        files.put("/a.png", a);
        server = new Browser(files);
        first = server.url("/dl");
        pages.put(first, "<img src=\"" + server.url("/get?id=5") + "\"><img src=\"/a.png\">");
        // This URL is a download with no file name; skipping it leaves only a to count.
        Browser.downloads.add(server.url("/get?id=5"));
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        Browser.archiveWith(main.findViewById(R.id.wv_web), "MIME-Version: 1.0\nContent-Type: multipart/related;\n"
                + "\tboundary=\"----Boundary-1\"\n\n------Boundary-1\nContent-Type: text/html\n\n<html></html>\n------Boundary-1--\n");
        Browser.open(main, first);
        main.findViewById(R.id.btn_web_save).performClick();
        Browser.idle();
        next();
        assertTrue(play("Count : 1 / 1"));
    }

    @Test
    public void imagesOfNumberedPagesGoToAFolderPerPage() throws Exception {
        // Both pages serve the same html; the ### in the page URL is replaced by each number from
        // start to end.
        serve("/p/1", "/p/2");
        ((RadioGroup) main.findViewById(R.id.rg_page_qty)).check(R.id.rb_page_qty2);
        ((EditText) main.findViewById(R.id.edt_page_url)).setText(server.url("/p/###"));
        ((EditText) main.findViewById(R.id.edt_page_start)).setText("1");
        ((EditText) main.findViewById(R.id.edt_page_end)).setText("2");
        next();
        // Next asks for confirmation before it loads the numbered pages.
        Browser.answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(play("Count : 4 / 4"));
        next();
        ((EditText) main.findViewById(R.id.edt_name_folder)).setText("numbered");
        next();
        assertTrue(play("Finish (success)"));
        File folder = new File(AdBaseActivity.APP_DIR, "numbered");
        for (String page : new String[]{"1", "2"}) {
            // Each page gets its own subfolder with four images named in the order they are found:
            // the html images first, then the one only in the archive.
            assertEquals(page, 4, new File(folder, page).list().length);
            assertArrayEquals(a, Files.readAllBytes(new File(folder, page + "/0.png").toPath()));
            assertArrayEquals(b, Files.readAllBytes(new File(folder, page + "/1.png").toPath()));
            assertArrayEquals(tiny, Files.readAllBytes(new File(folder, page + "/2.png").toPath()));
            assertArrayEquals(extra, Files.readAllBytes(new File(folder, page + "/3.png").toPath()));
        }
    }
}
