/*
 * Checks what CharsetDetector.detectFile reports for a file: a BOM sets the charset and a non-zero
 * BOM length, BOM-less valid UTF-8 gives UTF-8, and anything else gives EUC-KR.
 */
package com.welderio.webdownload.util;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;

public class CharsetDetectorTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String detect(byte[] bytes) throws Exception {
        File file = folder.newFile();
        Files.write(file.toPath(), bytes);
        CharsetDetector detector = CharsetDetector.detectFile(file.getPath());
        // Joins the charset and BOM length into one string, for example UTF-8 3.
        return detector.charset + " " + detector.bomLength;
    }

    @Test
    public void bomsAndValidUtf8AreRecognisedElseEucKr() throws Exception {
        assertEquals("UTF-8 3", detect(new byte[]{(byte) 0xEF, (byte) 0xBB, (byte) 0xBF, 'a'}));
        assertEquals("UTF-16LE 2", detect(new byte[]{(byte) 0xFF, (byte) 0xFE, 'a', 0}));
        assertEquals("UTF-16BE 2", detect(new byte[]{(byte) 0xFE, (byte) 0xFF, 0, 'a'}));
        assertEquals("UTF-8 0", detect("가나다 é abc".getBytes("UTF-8")));
        assertEquals("EUC-KR 0", detect("가나다 abc".getBytes(Charset.forName("EUC-KR"))));
        // A well-formed four-byte UTF-8 sequence is still expected to give EUC-KR, not UTF-8.
        assertEquals("EUC-KR 0", detect(new byte[]{'a', (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80, 'b'}));
    }
}
