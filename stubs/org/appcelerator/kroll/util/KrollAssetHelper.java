// Stand-in for the Titanium SDK (not served by any registry): only what this app calls. Runs no JavaScript.
package org.appcelerator.kroll.util;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.appcelerator.titanium.TiApplication;

/** Reads the app's assets, asking the installed AssetCrypt first. */
public final class KrollAssetHelper {
    /** Serves the app's encrypted assets: null for a path it does not hold. */
    public interface AssetCrypt {
        String readAsset(String path);
    }

    private static AssetCrypt assetCrypt;

    public static void setAssetCrypt(AssetCrypt crypt) {
        assetCrypt = crypt;
    }

    /** The asset's text: from the AssetCrypt when it holds the path, else the plain asset; null when there is none. */
    public static String readAsset(String path) {
        String text = assetCrypt != null ? assetCrypt.readAsset(path) : null;
        if (text != null) {
            return text;
        }
        AssetManager assets = TiApplication.getInstance().getAssets();
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            return null;
        }
    }
}
