// Stand-in for Matisse, which cannot be had here; written from the app's callers only.
package com.zhihu.matisse.engine;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

/** Loads picked media into image views; lib/XTPicassoEngine implements it with Picasso. */
public interface ImageEngine {
    /** A square thumbnail of resize pixels, showing placeholder until loaded. */
    void loadThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);
    void loadGifThumbnail(Context context, int resize, Drawable placeholder, ImageView imageView, Uri uri);
    /** The full image, scaled to fit resizeX by resizeY. */
    void loadImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);
    void loadGifImage(Context context, int resizeX, int resizeY, ImageView imageView, Uri uri);
    boolean supportAnimatedGif();
}
