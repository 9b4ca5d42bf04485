package com.renvirio.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

/**
 * Reads a multipart MJPEG stream (multipart/x-mixed-replace) one JPEG frame at a time.
 */
public class MJpegInputStream extends DataInputStream {

    private static final String CONTENT_LENGTH = "content-length:";

    public MJpegInputStream(InputStream in) {
        super(new BufferedInputStream(in));
    }

    /**
     * Reads the next frame: skips the boundary and part headers up to the JPEG's start-of-image
     * marker (FF D8), then takes the part's Content-Length bytes or, without that header,
     * everything up to the end-of-image marker (FF D9).
     *
     * @return the decoded frame.
     * @throws java.io.EOFException when the stream ends.
     */
    public Bitmap readMJpegFrame() throws IOException {
        int length = -1;
        StringBuilder line = new StringBuilder();
        int previous = -1;
        int current = readUnsignedByte();
        while (previous != 0xFF || current != 0xD8) {
            if (current == '\n') {
                String header = line.toString().trim().toLowerCase(Locale.US);
                if (header.startsWith(CONTENT_LENGTH)) {
                    length = Integer.parseInt(header.substring(CONTENT_LENGTH.length()).trim());
                }
                line.setLength(0);
            } else {
                line.append((char) current);
            }
            previous = current;
            current = readUnsignedByte();
        }

        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        jpeg.write(0xFF);
        jpeg.write(0xD8);
        if (length > 2) {
            byte[] rest = new byte[length - 2];
            readFully(rest);
            jpeg.write(rest, 0, rest.length);
        } else {
            do {
                previous = current;
                current = readUnsignedByte();
                jpeg.write(current);
            } while (previous != 0xFF || current != 0xD9);
        }
        return BitmapFactory.decodeByteArray(jpeg.toByteArray(), 0, jpeg.size());
    }
}
