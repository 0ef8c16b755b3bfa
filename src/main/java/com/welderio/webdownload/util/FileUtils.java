/*
 * File helpers. readLines decodes a text file off the main thread, in the charset CharsetDetector
 * guesses, and hands its trimmed non-blank lines to a callback. deleteFiles removes a directory
 * tree, and formatSize turns a file length into a rounded-up size label.
 */
package com.welderio.webdownload.util;

import android.os.AsyncTask;

import com.welderio.webdownload.listener.DownloadCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class FileUtils {
    private static long kilobyte = 1024;
    private static long megabyte = kilobyte * 1024;
    private static long gigabyte = megabyte * 1024;

    public static void readLines(File file, DownloadCallback callback) {
        new AsyncTask<Object, Object, Object>() {
            private ArrayList<String> lines = new ArrayList<>();
            @Override
            protected Object doInBackground(Object... params) {

                CharsetDetector cs = CharsetDetector.detectFile(file.getAbsolutePath());

                InputStreamReader reader = null;
                BufferedReader in = null;

                try {
                    FileInputStream fis = new FileInputStream(file.getAbsolutePath());
                    reader = new InputStreamReader(fis, cs.charset);

                    in = new BufferedReader(reader);

                    // BOM 바이트는 건너뛴다.
                    if(cs.bomLength > 0) {
                        // The BOM is read straight from fis. This relies on the decoding reader
                        // not having pulled any bytes from fis yet, so those bytes never reach
                        // readLine.
                        byte[] temp = new byte[cs.bomLength];
                        fis.read(temp, 0, cs.bomLength);
                    }

                    String line = null;
                    while((line = in.readLine()) != null) {
                        line = line.trim();
                        if(line.length() > 0) {
                            lines.add(line);
                        }
                    }
                }
                catch(Exception ex) { }
                try {
                    if(in != null) in.close();
                } catch(Exception ex) { }
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                // Runs on the main thread after doInBackground. Success is true only when at least
                // one non-blank line was read, so an empty file, or an error before the first
                // line, reports false with an empty list.
                callback.onResult(lines.size() > 0, lines);
                super.onPostExecute(o);
            }
        }.execute();
    }

    /**
     * Directory 내부의 파일들을 삭제한다.
     * @param dir
     * @param includeRoot
     */
    public static void deleteFiles(File dir, boolean includeRoot) {
        if(dir == null || !dir.exists()) return;

        if(dir.isDirectory()) {
            File[] files = dir.listFiles();

            if(files != null) {
                for(int i = 0; i < files.length; i++) {
                    if(files[i].isDirectory()) {
                        deleteFiles(files[i], false);
                    }

                    files[i].delete();
                }
            }

            // Recursive calls pass false, so subdirectories are removed along with their contents.
            // The root itself is deleted only when includeRoot is false, and a plain file is
            // deleted directly.
            if(!includeRoot) dir.delete();
        }
        else {
            dir.delete();
        }
    }

    public static String formatSize(File file) {
        if(file == null) return "0";

        long size = file.length();
        String fs = null;
        if(size > gigabyte) {
            // Thresholds are strict and values round up: 1536 bytes gives 2KB, while exactly 1024
            // bytes falls through to "1024Byte". A null file yields "0" with no unit.
            fs = (int)Math.ceil((double)size / gigabyte) + "GB";
        }
        else if(size > megabyte) {
            fs = (int)Math.ceil((double)size / megabyte) + "MB";
        }
        else if(size > kilobyte) {
            fs = (int)Math.ceil((double)size / kilobyte) + "KB";
        }
        else {
            fs = size + "Byte";
        }

        return fs;
    }
}
