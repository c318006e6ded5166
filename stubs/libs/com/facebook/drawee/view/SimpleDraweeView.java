// Stand-in for the Fresco image library's SimpleDraweeView (Fresco can't run here, see
// backends/pipeline/Fresco.java): an ImageView that fetches the image of an http URI on a thread
// of its own and shows it on the main looper, unless another URI was set since; it shows nothing
// when the fetch fails.
package com.facebook.drawee.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class SimpleDraweeView extends ImageView {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Uri current;

    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setImageURI(final Uri uri) {
        current = uri;
        setImageDrawable(null);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        try (InputStream in = connection.getInputStream()) {
                            bitmap = BitmapFactory.decodeStream(in);
                        }
                    }
                    connection.disconnect();
                } catch (Exception e) {
                    bitmap = null;
                }
                final Bitmap image = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (image != null && uri.equals(current)) {
                            setImageBitmap(image);
                        }
                    }
                });
            }
        }).start();
    }
}
