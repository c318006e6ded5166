package com.bellevik.passenger.utils;

/**
 * The app's shared preferences: the framework's SPUtil.
 */
public class SPUtil extends com.jalvivik.aframework.util.SPUtil {
}
