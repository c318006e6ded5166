/*
 * Loads images into views through the xUtils image loader, with center-crop scaling. setHead shows
 * the current customer's photo, taken from the Settings singleton. It does nothing when the photo
 * id is empty or null. An id containing "http" is used as it is, and any other id is joined to the
 * base URL with a slash. A failed load in setHead shows a default head drawable.
 */
package com.bellevik.passenger.utils;

import android.widget.ImageView;

import com.bellevik.passenger.R;
import com.bellevik.passenger.utils.config.Settings;
import com.jalvivik.aframework.config.BaseSettings;
import com.jalvivik.aframework.util.StringUtil;
import com.jalvivik.aframework.widget.view.CircleImageView;

import org.xutils.image.ImageOptions;
import org.xutils.x;

public class ImageUtil {


    public static void setHead(CircleImageView headImg) {
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setIgnoreGif(false)
                .setFailureDrawableId(R.drawable.customer_defaul_head)
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
                .build();

        // Returning here leaves the view showing whatever image it already had.
        if (StringUtil.IsEmptyOrNullString(Settings.getInstance().getCustomer().getPhotoId()))
            return;

        String imgUrl = "";

        // A substring check is enough to count an id as a full URL, while a relative id such as
        // "img/1.png" becomes the base URL followed by "/img/1.png".
        if (Settings.getInstance().getCustomer().getPhotoId().contains("http") || Settings.getInstance().getCustomer().getPhotoId().contains("https")) {
            imgUrl = Settings.getInstance().getCustomer().getPhotoId();
        } else {
            imgUrl = BaseSettings.getInstance().getBaseUrl() + "/" + Settings.getInstance().getCustomer().getPhotoId();

        }
        x.image().bind(headImg, imgUrl, imageOptions);
    }


    /**
     * Unlike setHead, this sets no failure drawable and no GIF option, and it passes imgUrl to the
     * loader without checking it.
     */
    public static void setImg(ImageView img, String imgUrl) {
        ImageOptions imageOptions = new ImageOptions.Builder()
                .setImageScaleType(ImageView.ScaleType.CENTER_CROP)
                .setPlaceholderScaleType(ImageView.ScaleType.CENTER_CROP)
                .build();

        x.image().bind(img, imgUrl, imageOptions);
    }


}
