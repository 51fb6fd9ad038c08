/*
 * Copies a bundled asset out to a folder on disk in 8 KB chunks and returns the copy's location as
 * a file Uri string.
 */
package com.telmevia.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * Copies the asset into the folder dirPath under the same name and returns the copy's file Uri.
     */
    public static String copyAssetsFileToFile(Context context, String assetName, String dirPath) throws IOException {
        // An existing file of the same name is overwritten; if dirPath is missing or a folder has
        // this name, the FileOutputStream constructor below throws an IOException to the caller.
        File file = new File(dirPath, assetName);
        InputStream in = context.getAssets().open(assetName);
        OutputStream out = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        } finally {
            out.close();
            in.close();
        }
        return Uri.fromFile(file).toString();
    }
}
