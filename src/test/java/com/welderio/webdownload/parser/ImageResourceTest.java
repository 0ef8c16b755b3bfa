/*
 * Robolectric tests of ImageResource. The download helper serves the files map from a Browser test
 * server, saves each path into the temporary folder and waits for the callback. The assertions
 * show what the saved file becomes for each content type: PNG and JPEG are renamed with an
 * extension, WebP is dropped, and text keeps its plain name. isSameAs and clear are then checked
 * on files written directly.
 */
package com.welderio.webdownload.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.welderio.webdownload.Browser;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ImageResourceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Maps a request path to the body the Browser server returns; entries are byte arrays or
     * strings.
     */
    private final Map<String, Object> files = new HashMap<>();
    private Browser server;

    @After
    public void stop() {
        // The server is only created by download, so a test that never downloads leaves it null.
        if (server != null) server.stop();
    }

    private ImageResource download(String path) throws Exception {
        if (server == null) server = new Browser(files);
        ImageResource image = new ImageResource(server.url(path));
        List<Boolean> done = new ArrayList<>();
        // The target is the folder plus the path without its slash, so /p is saved as p before any
        // renaming.
        image.download(server.url(path), new File(folder.getRoot(), path.substring(1)).getPath(), (ok, reason) -> done.add(ok), true);
        assertTrue(Browser.idleUntil(() -> !done.isEmpty()));
        // Every path except /missing must report success; the path doubles as the failure message.
        assertEquals(path, path.equals("/missing") ? List.of(false) : List.of(true), done);
        return image;
    }

    @Test
    public void downloadRenamesByTypeAndDropsOtherImageTypes() throws Exception {
        byte[] png = Browser.png(5, 4, 1);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(6, 3, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        ByteArrayOutputStream webp = new ByteArrayOutputStream();
        Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.WEBP_LOSSLESS, 100, webp);
        files.put("/p", png);
        files.put("/j", jpeg.toByteArray());
        files.put("/w", webp.toByteArray());
        files.put("/t", "plain text");

        ImageResource image = download("/p");
        // p gets the .png extension, and the size and type come from the PNG's own data.
        assertEquals("p.png 5x4 image/png", image.getFile().getName() + " " + image.getWidth() + "x" + image.getHeight() + " " + image.getMimeType());
        assertArrayEquals(png, Files.readAllBytes(image.getFile().toPath()));
        assertTrue(image.isImage());
        assertEquals("j.jpg", download("/j").getFile().getName());
        ImageResource other = download("/w");
        // The WebP body leaves no file behind: getFile is null and nothing exists at w.
        assertEquals(null, other.getFile());
        assertFalse(new File(folder.getRoot(), "w").exists());
        ImageResource text = download("/t");
        assertFalse(text.isImage());
        // Text is kept under its plain name and not treated as an image.
        assertEquals("t", text.getFile().getName());
        assertFalse(download("/missing").isImage());
    }

    @Test
    public void isSameAsComparesTypeSizeAndBytes() throws Exception {
        byte[] png = Browser.png(5, 4, 1);
        ImageResource first = stored("1.png", png);
        assertTrue(first.isSameAs(stored("2.png", png)));
        byte[] changed = png.clone();
        // One bit flipped near the end keeps the length and the header, so only the byte
        // comparison can tell these files apart.
        changed[changed.length - 20] ^= 1;
        assertFalse(first.isSameAs(stored("3.png", changed)));
        // Same bytes per pixel but 4x5 instead of 5x4.
        assertFalse(first.isSameAs(stored("4.png", Browser.png(4, 5, 1))));
        ImageResource cleared = stored("5.png", png);
        // clear deletes the file, as the check below confirms, so the comparison then fails.
        cleared.clear();
        assertFalse(first.isSameAs(cleared));
        assertFalse(new File(folder.getRoot(), "5.png").exists());
    }

    /**
     * Writes the bytes and attaches the file directly, with no download; the URL is only a label
     * built from the name.
     */
    private ImageResource stored(String name, byte[] bytes) throws Exception {
        File file = new File(folder.getRoot(), name);
        Files.write(file.toPath(), bytes);
        ImageResource image = new ImageResource("http://h/" + name);
        image.setFile(file);
        return image;
    }
}
