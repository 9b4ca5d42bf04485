/*
 * Checked exception that either wraps an underlying exception as its cause or carries a plain
 * message.
 */
package com.galvitro.lib.rexif;

public class ExifReadException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExifReadException(final Exception e) {
        super(e);
    }

    public ExifReadException(final String message) {
        super(message);
    }
}
