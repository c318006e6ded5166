/*
 * Reads the installed app's version name and compares dotted version strings numerically, part by
 * part.
 */
package com.jalvivik.aframework.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtil {

    public static String getVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // The app's own package not being found yields "" instead of an exception.
            return "";
        }
    }

    /**
     * Compares two dotted versions ("1.0.7") part by part: below 0 when a is older, 0 when equal.
     */
    public static int versionComparison(String a, String b) {
        String[] as = a.split("\\."), bs = b.split("\\.");
        for (int i = 0; i < Math.max(as.length, bs.length); i++) {
            // A missing part counts as 0, so "1.0" equals "1.0.0". Parts compare as numbers, so
            // "1.10" is newer than "1.9". A non-numeric part throws NumberFormatException.
            int x = i < as.length ? Integer.parseInt(as[i].trim()) : 0;
            int y = i < bs.length ? Integer.parseInt(bs[i].trim()) : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
