/*
 * Checks existence of, or deletes, a file by path; a null path gives false.
 */
package com.jalvivik.aframework.util;

import java.io.File;

public class FileUtil {

    public static boolean isFileExist(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
