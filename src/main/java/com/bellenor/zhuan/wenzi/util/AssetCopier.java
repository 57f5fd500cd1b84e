package com.bellenor.zhuan.wenzi.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies bundled assets out to files on storage.
 */
public class AssetCopier {

    /**
     * Copies an asset to destPath, creating its parent folders.
     *
     * @return true on success, false when the asset could not be read or the file written
     */
    public static boolean copyAsset(Context ctx, String assetPath, String destPath) {
        File dest = new File(destPath);
        File parent = dest.getParentFile();
        if (parent != null && !parent.exists()) {
            // The result of mkdirs is not checked. A folder that cannot be made shows up as the
            // IOException below.
            parent.mkdirs();
        }
        try (InputStream in = ctx.getAssets().open(assetPath);
             OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
