package com.renvirio.preview;

/**
 * Notify event listener.
 */
public interface HttpEventListener {

    /**
     * When occurred for error event.
     *
     * @param errorMessage message of the error.
     */
    public void onError(final String errorMessage);

    /**
     * When occurred for complete event.
     */
    public void onCompleted();

    /**
     * When occurred for checkStatus event.
     *
     * @param isOpen checked status.
     */
    public void onCheckStatus(final boolean isOpen);

    /**
     * When occurred for ObjectChanged event.
     *
     * @param latestObjectUri latest Object Uri name.
     */
    public void onObjectChanged(final String latestObjectUri);
}
