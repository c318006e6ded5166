// Stand-in for the Fresco image library's entry point. Fresco 1.13 cannot run here: its
// initialize() starts SoLoader, which needs the app's native library directory (there is none
// under Robolectric on the JVM), it needs the bolts library that the served AARs don't bring, and
// its image pipeline keeps images in native memory whose code is built for Android devices only.
// The stand-in SimpleDraweeView loads its image by itself, so there is nothing to set up.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

public class Fresco {

    public static void initialize(Context context) {
    }
}
