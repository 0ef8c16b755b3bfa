/*
 * Writes a zip with a folder entry, a copied file and a text entry, then reads it back with
 * java.util.zip. Text entries gain a UTF-8 BOM, and a missing source or missing folder makes the
 * call return false.
 */
package com.welderio.webdownload.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
public class ZipWriterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void writesFoldersFilesAndBomTexts() throws Exception {
        File data = folder.newFile("data.bin");
        // 20000 zero bytes, so the copy is checked byte for byte.
        Files.write(data.toPath(), new byte[20000]);
        File out = new File(folder.getRoot(), "out.zip");
        ZipWriter writer = new ZipWriter();
        assertTrue(writer.open(out.getPath()));
        // The trailing slash makes this a directory entry, as isDirectory confirms below.
        assertTrue(writer.addEntry("3/"));
        assertTrue(writer.addFile("3/0.bin", data));
        assertTrue(writer.addTextEntry("t.txt", "한글"));
        // A missing source file is reported as false, and the zip still closes and reads back
        // afterwards.
        assertFalse(writer.addFile("x", new File(folder.getRoot(), "missing")));
        writer.close();
        // A second close is expected to do nothing and throw nothing.
        writer.close();
        try (ZipFile zip = new ZipFile(out)) {
            assertTrue(zip.getEntry("3/").isDirectory());
            assertArrayEquals(new byte[20000], zip.getInputStream(zip.getEntry("3/0.bin")).readAllBytes());
            byte[] text = zip.getInputStream(zip.getEntry("t.txt")).readAllBytes();
            assertEquals("\uFEFF한글", new String(text, "UTF-8"));
        }
        // open fails when the zip's parent folder does not exist.
        assertFalse(new ZipWriter().open(new File(folder.getRoot(), "no/such/dir.zip").getPath()));
    }
}
