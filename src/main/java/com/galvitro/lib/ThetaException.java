package com.galvitro.lib;

/**
 * Thrown when the camera refuses an operation (a PTP response other than OK), refuses the
 * connection, or the PTP/IP link fails during a transaction. The message is never null.
 */
public class ThetaException extends Exception {
    private static final long serialVersionUID = 1L;

    public ThetaException(final String message) {
        super(message);
    }
}
