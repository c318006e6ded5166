/*
 * Shows the image at url in a Fresco drawee view by parsing the url into a Uri.
 */
package com.jalvivik.aframework.vendor.fresco;

import android.net.Uri;

import com.facebook.drawee.view.SimpleDraweeView;

/**
 * Loads images into Fresco views.
 */
public class ImageLoader {

    public static void loadImage(SimpleDraweeView view, String url) {
        view.setImageURI(Uri.parse(url));
    }
}
