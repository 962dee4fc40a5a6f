// Stand-in for ChatKit (com.stfalcon.chatkit), which can't be had here; written from the app's callers.
package com.stfalcon.chatkit.commons;

import android.widget.ImageView;

/** Loads an image url into a view; the payload is whatever the holder passes along. */
public interface ImageLoader {
    void loadImage(ImageView imageView, String url, Object payload);
}
