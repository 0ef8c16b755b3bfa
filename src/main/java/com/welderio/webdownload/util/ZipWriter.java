/*
 * Builds a ZIP file step by step. open creates the output stream; addEntry, addTextEntry and
 * addFile each start a new entry and write its data; close finishes the archive. open and the add
 * methods report failure as false instead of throwing. All of them share the one zipStream, so
 * entries land in the order they are added.
 */
package com.welderio.webdownload.util;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Zip 파일 포맷으로 압축한다.
 */
public class ZipWriter {
    public static final byte[] UTF8_BOM = {(byte) 0xef, (byte) 0xBB, (byte) 0xBF}; // 텍스트 항목 앞에 쓰는 UTF-8 BOM

    private ZipOutputStream zipStream = null;

    private String path;

    private byte[] buffer = null;

    public ZipWriter() {
    }

    /**
     * Open a ZIP file specified by dir parameter.
     *
     * @param dir
     * @return
     */
    public boolean open(String dir) {
        boolean success = true;

        path = dir;

        try {
            File file = new File(path);
            FileOutputStream dest = new FileOutputStream(file);

            zipStream = new ZipOutputStream(new BufferedOutputStream(dest));
        } catch (Exception e) {
            success = false;
            // With zipStream left null, later add calls fail inside their try blocks and return
            // false.
            zipStream = null;
        }

        return success;
    }

    /**
     * Add an entry named name to the ZIP file.
     *
     * @param name
     * @return
     */
    public boolean addEntry(String name) {
        boolean success = true;

        try {
            ZipEntry entry = new ZipEntry(name);
            // putNextEntry closes any entry still open. Nothing is written here, so the entry
            // stays empty once the next add call or close ends it.
            zipStream.putNextEntry(entry);
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    public boolean addTextEntry(String name, String content) {
        boolean success = true;

        try {
            ZipEntry entry = new ZipEntry(name);
            zipStream.putNextEntry(entry);
            // The three BOM bytes come first so readers of the entry see UTF-8. The text itself is
            // encoded by getBytes() with the platform default charset.
            zipStream.write(UTF8_BOM);
            zipStream.write(content.getBytes());
            zipStream.flush();
        } catch (Exception e) {
            success = false;
        }

        return success;
    }

    /**
     * Put a file named name on ZIP file. file is the file on device.
     *
     * @param name
     * @param file
     * @return
     */
    public boolean addFile(String name, File file) {
        boolean success = true;

        try {
            ZipEntry entry = new ZipEntry(name);
            zipStream.putNextEntry(entry);

            BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file));

            int count;
            // One 10 KB buffer is made on first use and reused by every later addFile call.
            if (buffer == null) {
                buffer = new byte[1024 * 10];
            }
            while ((count = origin.read(buffer)) > 0) {
                zipStream.write(buffer, 0, count);
            }
            origin.close();
            zipStream.flush();
        } catch (Exception e) {
            success = false;
            Log.i("TEST", e.getMessage());
        }

        return success;
    }

    public void close() {
        if(zipStream != null) {
            try {
                zipStream.close();
            }
            catch(Exception ex) {
            }
            // Resetting to null makes a second close a no-op.
            zipStream = null;
        }
    }
}
