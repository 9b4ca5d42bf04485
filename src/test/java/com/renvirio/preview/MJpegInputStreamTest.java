/*
 * Feeds MJpegInputStream a hand-built multipart stream of two JPEG parts and checks that
 * readMJpegFrame decodes each part at its own size, then reports the end of the stream.
 */
package com.renvirio.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MJpegInputStreamTest {

    @Test
    public void readsEachPartByItsContentLengthElseUpToTheEndMarkerThenEnds() throws Exception {
        // The first picture carries FF D9 in a comment segment, so only its Content-Length finds its end.
        byte[] plain = jpeg(64, 32);
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        // The first two bytes are the JPEG start marker; a comment segment is inserted right after
        // them, and its length of 4 covers its own two length bytes plus FF D9.
        first.write(plain, 0, 2);
        first.write(new byte[] { (byte) 0xFF, (byte) 0xFE, 0, 4, (byte) 0xFF, (byte) 0xD9 });
        first.write(plain, 2, plain.length - 2);
        byte[] second = jpeg(48, 16);

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Only the first part gives a Content-Length, the byte count including the inserted
        // segment.
        stream.write(ascii("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + first.size() + "\r\n\r\n"));
        first.writeTo(stream);
        // The second part has no Content-Length, so its end has to be found by scanning the bytes.
        stream.write(ascii("\r\n--frame\r\nContent-Type: image/jpeg\r\n\r\n"));
        stream.write(second);
        // The closing boundary ends the stream, so a third read throws EOFException.
        stream.write(ascii("\r\n--frame--\r\n"));

        MJpegInputStream in = new MJpegInputStream(new ByteArrayInputStream(stream.toByteArray()));
        Bitmap frame = in.readMJpegFrame();
        assertEquals(64, frame.getWidth());
        assertEquals(32, frame.getHeight());
        frame = in.readMJpegFrame();
        assertEquals(48, frame.getWidth());
        assertEquals(16, frame.getHeight());
        try {
            in.readMJpegFrame();
            fail("read past the end of the stream");
        } catch (EOFException expected) {
        }
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // An all-black RGB image of the given size, JPEG-encoded by ImageIO.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", bytes);
        return bytes.toByteArray();
    }

    private static byte[] ascii(String text) {
        return text.getBytes(StandardCharsets.US_ASCII);
    }
}
