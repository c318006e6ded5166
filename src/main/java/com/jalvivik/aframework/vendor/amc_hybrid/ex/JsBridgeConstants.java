/*
 * Temp photo file name and activity request codes for picking, taking and cropping photos.
 */
package com.jalvivik.aframework.vendor.amc_hybrid.ex;

public class JsBridgeConstants {
    public static final String IMAGE_FILE_NAME = "jsbridge_temp.jpg";

    public static final int REQUESTCODE_PICK = 101;// 选择图库

    public static final int REQUESTCODE_TAKE = 102;// 拍照

    public static final int REQUESTCODE_CUTTING = 103;// 裁剪
}
