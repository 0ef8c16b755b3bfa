/*
 * Tracks one image URL and the local file holding its data. download either fetches the URL on a
 * background thread into a given path or, without that flag, only inspects an existing file there;
 * both routes end in readImageInfo, which reads width, height and MIME type from the file header
 * and, after a fetch, renames the file with a matching extension or deletes it. isImage, isSameAs
 * and isPending then answer from the stored fields, which the worker thread writes.
 */
package com.welderio.webdownload.parser;

import android.graphics.BitmapFactory;

import com.welderio.webdownload.listener.DownloadCallback;
import com.welderio.webdownload.util.DebugLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class ImageResource {
    /**
     * Set from download's block argument and by setDownloading; the worker thread never clears it.
     */
    private boolean downloading;
    private int width = 0;
    private int height = 0;
    private String url = null;
    /**
     * Starts equal to url; every download call overwrites it, and isPending compares the two.
     */
    private String downloadUrl = null;
    private String mimeType = "";
    private File file = null;
    private boolean enabled = true;

    public ImageResource(String url) {
        downloading = false;
        this.url = url;
        this.downloadUrl = url;
    }

    public File getFile() {
        return file;
    }

    public int getHeight() {
        return height;
    }

    public String getMimeType() {
        String mimeType = this.mimeType;
        // BitmapFactory leaves outMimeType null when the header can't be read, so null is mapped
        // to "".
        return mimeType == null ? "" : mimeType;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isImage() {
        File file = this.file;
        // Needs an existing file with positive dimensions; BitmapFactory reports -1 for both when
        // decoding fails.
        if (file != null && file.exists() && width > 0 && height > 0) {
            String str = this.mimeType;
            if (str != null && str.startsWith("image/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at once either way: with block set, the fetch and the callback run on a new thread;
     * otherwise no request is made and the callback is never called.
     */
    public void download(String downloadUrlStr, final String filePath, final DownloadCallback callback, boolean block) {
        downloadUrl = downloadUrlStr;
        downloading = block;
        DebugLog.log("PARSER", "setDownload(" + downloadUrlStr);
        if (block) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean success = true;
                    HttpURLConnection conn = null;
                    try {
                        URL url = new URL(downloadUrlStr);
                        conn = (HttpURLConnection) url.openConnection();
                        // A connect wait over 5000 ms or a read stall over 2000 ms throws and ends
                        // as failure.
                        conn.setConnectTimeout(5000);
                        conn.setReadTimeout(2000);
                        byte[] buffer = new byte[8192];
                        InputStream in = conn.getInputStream ();
                        File pFile = new File(filePath);
                        FileOutputStream out = new FileOutputStream(pFile);
                        while(true) {
                            int readLen = in.read(buffer);
                            if(readLen <= 0) {
                                break;
                            }
                            out.write(buffer, 0, readLen);
                        }
                        in.close();
                        out.close();
                        conn.disconnect();
                        conn = null;
                        // Runs after the output is closed, so the whole file is read; it swallows
                        // its own errors, so success stays true even when the data is not an
                        // image.
                        readImageInfo(pFile, true);
                    } catch (Exception e) {
                        DebugLog.log("PARSER", "ERROR : " + e.getMessage());
                        e.printStackTrace();
                        success = false;
                    }
                    // Only reached with conn still set after an exception, since the success path
                    // nulls it.
                    if(conn != null) conn.disconnect();
                    if(callback != null) {
                        callback.onResult(success, null);
                    }
                }
            }).start();
        } else if(filePath != null) {
            File pFile = new File(filePath);
            if (pFile.exists()) {
                readImageInfo(pFile, false);
            }
        }
    }

    public void setDownloading(boolean downloading) {
        this.downloading = downloading;
    }

    /**
     * Deletes the file and resets type and size; url, downloadUrl and both flags keep their
     * values.
     */
    public void clear() {
        if(file != null) {
            file.delete();
            file = null;
        }
        mimeType = "";
        width = 0;
        height = 0;
    }

    // Reads size and type without decoding; when renameParam is set, adds an extension matching the image type
    private void readImageInfo(File src, boolean renameParam) {
        try {
            // Set before the existence check, so a missing src still replaces the previous file.
            file = src;
            if (file.exists() && file.isFile()) {
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), opt);
                width = opt.outWidth;
                height = opt.outHeight;
                mimeType = opt.outMimeType;
                if(renameParam && mimeType != null && mimeType.startsWith("image/")) {
                    // Strips "image/": a three-letter subtype keeps its name, e.g. image/png gives
                    // ".png", and image/jpeg gives ".jpg".
                    String ext = mimeType.substring(6);
                    String newExt = null;
                    if(ext.length() == 3) {
                        newExt = "." + ext;
                    } else if(ext.equals("jpeg")) {
                        newExt = ".jpg";
                    }
                    if(newExt != null) {
                        File newFile = new File(file.getAbsolutePath() + newExt);
                        // A file already holding the target name is removed first; if renameTo
                        // still fails, file keeps the old path.
                        if(newFile.exists()) {
                            newFile.delete();
                        }
                        if(file.renameTo(newFile)) {
                            file = newFile;
                        }
                    } else {
                        // Any other subtype, e.g. image/webp, deletes the download and leaves file
                        // null while width, height and mimeType keep the values just read.
                        file.delete();
                        file = null;
                    }
                }
            }
        } catch (Exception e) {

        }
        DebugLog.log("TEST", mimeType + " : " + width + " X " + height);
    }

    public boolean isSameAs(ImageResource other) {
        File file = this.file;
        File otherFile = other.getFile();
        // getMimeType never returns null, so only file existence gates this; type and size are
        // checked before the costly byte comparison.
        if(file != null && otherFile != null && file.exists() && otherFile.exists() && (getMimeType() != null) && (other.getMimeType() != null)) {
            if(!getMimeType().equals(other.getMimeType())) return false;
            if(getWidth() != other.getWidth()) return false;
            if(getHeight() != other.getHeight()) return false;
            return filesEqual(file, otherFile);
        }
        return false;
    }

    // Byte-by-byte comparison of two files of equal length
    private boolean filesEqual(File file1, File file2)
    {
        // Different lengths return false without opening either file.
        if(file1.length() != file2.length()) return false;
        BufferedInputStream inputStream1 = null;
        BufferedInputStream inputStream2 = null;
        boolean result = false;
        try {
            inputStream1 = new BufferedInputStream(new FileInputStream(file1));
            inputStream2 = new BufferedInputStream(new FileInputStream(file2));
            byte[] b1 = new byte[1024];
            byte[] b2 = new byte[1024];
            while(true) {
                int read1 = inputStream1.read(b1);
                int read2 = inputStream2.read(b2);
                if(read1 != read2) break;
                if(read1 > 0) {
                    // Zero-filling the unused tail keeps bytes of the previous chunk out of
                    // Arrays.equals: two 1500-byte files read 1024, then 476 bytes, and bytes 476
                    // to 1023 are cleared.
                    if(read1 < 1024) {
                        Arrays.fill(b1, read1, 1024, (byte)0);
                    }
                    if(read2 < 1024) {
                        Arrays.fill(b2, read2, 1024, (byte)0);
                    }
                    if(!Arrays.equals(b1, b2)) break;
                }
                // Both streams reached -1 together with no mismatch; unequal counts or any
                // exception leave result false.
                if(read1 < 0) {
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
        }
        try {
            if (inputStream1 != null) inputStream1.close();
        } catch (Exception e) { }
        try {
            if (inputStream2 != null) inputStream2.close();
        } catch (Exception e) { }
        return result;
    }

    public boolean isPending() {
        // A null url throws here.
        return (downloading && url.equals(downloadUrl));
    }

    public void setFile(File file) {
        this.file = file;
        // Reads size and type without adding an extension, like the non-blocking download branch.
        readImageInfo(this.file, false);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
