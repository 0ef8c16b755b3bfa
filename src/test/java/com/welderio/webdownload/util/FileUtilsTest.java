/*
 * Robolectric tests of FileUtils. The tests cover asynchronous line reading with BOM, blank-line
 * and EUC-KR handling, recursive deletion that may keep the root, and size formatting that rounds
 * up to the next unit.
 */
package com.welderio.webdownload.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welderio.webdownload.Browser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Concatenates the parts into one file, so a BOM can be placed in front of encoded text.
     */
    private File write(String name, byte[]... parts) throws Exception {
        File file = folder.newFile(name);
        java.io.ByteArrayOutputStream all = new java.io.ByteArrayOutputStream();
        for (byte[] part : parts) all.write(part);
        Files.write(file.toPath(), all.toByteArray());
        return file;
    }

    /**
     * readLines reports through a callback, so the helper idles until it fires. It returns
     * [success, lines], or an empty list if the callback never comes.
     */
    private List<Object> read(File file) {
        List<Object> result = new ArrayList<>();
        FileUtils.readLines(file, (success, lines) -> {
            result.add(success);
            result.add(lines);
        });
        Browser.idleUntil(() -> !result.isEmpty());
        return result;
    }

    @Test
    public void readLinesSkipsTheBomAndBlankLinesAndReadsEucKr() throws Exception {
        File utf8 = write("utf8.txt", ZipWriter.UTF8_BOM, " 한 \r\n\r\n  \nb\n".getBytes("UTF-8"));
        // The BOM is skipped, CRLF and LF both end a line, surrounding spaces are trimmed, and
        // empty or space-only lines are dropped.
        assertEquals(List.of(true, List.of("한", "b")), read(utf8));
        File eucKr = write("euckr.txt", "가나\n\n다".getBytes(Charset.forName("EUC-KR")));
        assertEquals(List.of(true, List.of("가나", "다")), read(eucKr));
        // A file with nothing but blank lines reports failure with an empty list.
        assertEquals(List.of(false, List.of()), read(write("blank.txt", " \n\n".getBytes())));
    }

    @Test
    public void deleteFilesKeepsTheRootOnlyWhenAsked() throws Exception {
        File root = folder.newFolder("root");
        new File(root, "sub/deeper").mkdirs();
        Files.write(new File(root, "sub/deeper/a.txt").toPath(), new byte[1]);
        Files.write(new File(root, "b.txt").toPath(), new byte[1]);
        // true empties the tree, including nested folders, but keeps the root; false removes the
        // root as well.
        FileUtils.deleteFiles(root, true);
        assertTrue(root.isDirectory());
        assertEquals(0, root.list().length);
        FileUtils.deleteFiles(root, false);
        assertFalse(root.exists());
    }

    @Test
    public void formatSizeRoundsUpPastEachUnit() throws Exception {
        assertEquals("1024Byte", FileUtils.formatSize(write("k", new byte[1024])));
        // 1024 bytes still shows as bytes, but one byte more rounds up to 2KB, and 1.5 MB rounds
        // up to 2MB.
        assertEquals("2KB", FileUtils.formatSize(write("k1", new byte[1025])));
        assertEquals("2MB", FileUtils.formatSize(write("m", new byte[1024 * 1024 * 3 / 2])));
        // A null file gives "0", with no unit.
        assertEquals("0", FileUtils.formatSize(null));
    }
}
