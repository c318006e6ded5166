package com.jalvivik.aframework.widget.alert;

import com.jalvivik.aframework.base.MyActivityManager;

/**
 * 对话框工具类
 */
public class AlertViewUitl {

    /**
     * 对话框
     * @param title 标题
     * @param msg 内容
     * @param cancelText 取消按钮文本
     * @param sureText 确定按钮文本
     * @param listener
     */
    public static void showAlertView(String title, String msg, String cancelText, String sureText, OnItemClickListener listener) {

        new AlertView(title, msg, cancelText, new String[]{sureText}, null, MyActivityManager.getInstance().currentActivity(), AlertView.Style.Alert, listener).show();
    }

    public static void showAlertView(String title, String msg, OnItemClickListener listener) {

        new AlertView(title, msg, "取消", new String[]{"确定"}, null, MyActivityManager.getInstance().currentActivity(), AlertView.Style.Alert, listener).show();
    }
}
