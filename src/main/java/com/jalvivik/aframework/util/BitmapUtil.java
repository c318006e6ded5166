package com.jalvivik.aframework.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtil {

    /**
     * Saves the bitmap as a JPEG in the app's cache folder dirName (compressed to quality 80 when
     * asked, else 100) and gives its path, or "" when it can't be written.
     */
    public static String saveBitMapToFile(Context context, String dirName, String fileName, Bitmap bitmap, boolean compress) {
        if (bitmap == null) {
            return "";
        }
        File dir = new File(context.getCacheDir(), dirName);
        dir.mkdirs();
        File file = new File(dir, fileName);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, compress ? 80 : 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
