package com.jalvivik.aframework.vendor.msg;

public class AntMsgUtil {

    /** Ties the message socket to the logged-in customer, so the server pushes their messages to it. */
    public static void setAlias(String alias) {
        WebSocketClientManager.getInstance().setAlias(alias);
    }
}
