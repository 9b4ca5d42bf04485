package com.welletor.dmd_lib;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Has the media scanner scan one file, so the gallery learns about it.
 */
class SingleMediaScanner {
	public SingleMediaScanner(Context context, String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
