package com.jalvivik.aframework.config;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ConfigUtils {

    /**
     * Reads a properties file from the assets; null when it can't be read.
     */
    public static Properties loadConfig(Context context, String path) {
        try (InputStream in = context.getAssets().open(path)) {
            Properties properties = new Properties();
            properties.load(in);
            return properties;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }
}
