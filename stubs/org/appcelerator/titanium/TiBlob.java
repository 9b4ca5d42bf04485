// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.titanium;

import android.graphics.Bitmap;

/** Binary data handed to the script; here only images. */
public class TiBlob {
    private final Bitmap image;

    private TiBlob(Bitmap image) {
        this.image = image;
    }

    public static TiBlob blobFromImage(Bitmap image) {
        return new TiBlob(image);
    }

    public Bitmap getImage() {
        return image;
    }
}
