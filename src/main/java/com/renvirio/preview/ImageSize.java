package com.renvirio.preview;

/**
 * image size specification.
 */
public enum ImageSize {
    /**
     * 2048*1024.
     */
    IMAGE_SIZE_2048x1024,
    /**
     * 5376*2688.
     */
    IMAGE_SIZE_5376x2688
}
