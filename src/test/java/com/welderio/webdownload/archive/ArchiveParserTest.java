/*
 * Builds small MIME multipart archives in a temporary folder and runs ArchiveParser.extract on
 * them into an output folder. The listener records every step, message and finish callback as a
 * string in events. extract waits until a "finished" entry appears, so each test can then compare
 * the full event list and the files written. events must be cleared between two extractions in the
 * same test.
 */
package com.welderio.webdownload.archive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.welderio.webdownload.Browser;
import com.welderio.webdownload.listener.StatusListener;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArchiveParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final List<String> events = new ArrayList<>();
    private final StatusListener listener = new StatusListener() {
        @Override
        public void onStep(int step) {
            events.add("step " + step);
        }

        @Override
        public void onMessage(int index, int total, String path, String location) {
            // Only the output file name is recorded, so the expected strings do not depend on the
            // temporary path.
            events.add(index + "/" + total + " " + new File(path).getName() + " " + location);
        }

        @Override
        public void onFinished(boolean cancelled) {
            events.add("finished " + cancelled);
        }
    };

    private static String part(String type, String encoding, String location, String body) {
        // The encoding header is left out when encoding is null. The body ends with a newline
        // before the next boundary.
        return "--==b==\nContent-Type: " + type + "\n" + (encoding == null ? "" : "Content-Transfer-Encoding: " + encoding + "\n")
                + "Content-Location: " + location + "\n\n" + body + "\n";
    }

    private File archive(String... parts) throws Exception {
        File file = folder.newFile();
        // The boundary parameter sits on a tab-indented continuation line, so the parser must join
        // folded header lines.
        Files.write(file.toPath(), ("Subject: page\nContent-Type: multipart/related;\n\tboundary=\"==b==\"\n\n"
                + String.join("", parts) + "--==b==--\n").getBytes());
        return file;
    }

    private void extract(ArchiveParser parser, File out) {
        // A start number of 5 makes each file's name 5 plus its part index. The part at index 1
        // becomes 6.png, and the part at index 3 becomes 8.jpg.
        parser.extract(out.getPath(), 5, listener);
        Browser.idleUntil(() -> events.stream().anyMatch(e -> e.startsWith("finished")));
    }

    @Test
    public void base64ImagePartsAreWrittenByIndexAndOthersSkipped() throws Exception {
        byte[] png = Browser.png(3, 2, 7);
        // The MIME encoder breaks lines with \r\n. Removing \r leaves bare \n line breaks in the
        // base64 body.
        String encoded = Base64.getMimeEncoder().encodeToString(png).replace("\r", "");
        File out = new File(folder.getRoot(), "out");
        extract(new ArchiveParser(archive(part("text/html", "quoted-printable", "http://h/", "<p>x</p>"),
                part("image/png", "base64", "http://h/a.png", encoded),
                part("image/gif", "quoted-printable", "http://h/b.gif", "GIF89a"),
                part("image/jpeg", "base64", "http://h/c.jpg", Base64.getEncoder().encodeToString("no picture".getBytes()))), false), out);
        // All four parts are counted in "step 4". Only base64 images get a message, so the
        // quoted-printable gif is skipped. c.jpg is reported, but its bytes are not a picture and
        // no file is written for it.
        assertEquals(List.of("step 4", "1/4 6.png http://h/a.png", "3/4 8.jpg http://h/c.jpg", "finished false"), events);
        assertArrayEquals(png, Files.readAllBytes(new File(out, "6.png").toPath()));
        assertEquals(List.of("6.png"), List.of(out.list()));
    }

    @Test
    public void singleResultTakesOneImageBesideThePageAndRefusesTwo() throws Exception {
        String png = Base64.getEncoder().encodeToString(Browser.png(3, 2, 7));
        File out = new File(folder.getRoot(), "out");
        extract(new ArchiveParser(archive(part("text/html", null, "http://h/", "x"),
                part("image/png", "base64", "http://h/a.png", png)), true), out);
        // In single-result mode the HTML part plus one image is accepted. With two images, nothing
        // is reported or written except the finish.
        assertEquals(List.of("step 2", "1/2 6.png http://h/a.png", "finished false"), events);

        events.clear();
        File two = new File(folder.getRoot(), "two");
        extract(new ArchiveParser(archive(part("image/png", "base64", "http://h/a.png", png),
                part("image/png", "base64", "http://h/b.png", png)), true), two);
        assertEquals(List.of("finished false"), events);
        assertEquals(0, two.list().length);
    }

    @Test
    public void corruptBase64WritesNothingAndTheExtractionFinishes() throws Exception {
        File out = new File(folder.getRoot(), "out");
        // "ABCDE" cannot be decoded as base64, yet the extraction still reaches "finished false".
        extract(new ArchiveParser(archive(part("image/png", "base64", "http://h/a.png", "ABCDE")), false), out);
        assertEquals("finished false", events.get(events.size() - 1));
        assertEquals(0, out.list().length);
    }

    @Test
    public void cancelStopsBeforeAnyPartAndAMissingFileFinishesAtOnce() throws Exception {
        ArchiveParser parser = new ArchiveParser(archive(part("image/png", "base64", "http://h/a.png", "AAAA")), false);
        // Cancelling before extract makes the only event "finished true".
        parser.cancel();
        extract(parser, new File(folder.getRoot(), "out"));
        assertEquals(List.of("finished true"), events);

        events.clear();
        // A file that does not exist makes extract return false, after reporting step 0 and a
        // finish.
        assertFalse(new ArchiveParser(new File(folder.getRoot(), "missing"), false).extract(folder.getRoot().getPath(), 0, listener));
        assertEquals(List.of("step 0", "finished false"), events);
    }
}
