package com.jalvivik.aframework.util;

public class ObjectUtil {

    /**
     * A new instance of the named class through its no-argument constructor; null on failure.
     */
    public static Object instanceObject(String className) {
        try {
            return Class.forName(className).newInstance();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
