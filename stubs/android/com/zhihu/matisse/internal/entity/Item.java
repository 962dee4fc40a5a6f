// Stand-in for Matisse, which cannot be had here; written from the app's callers only.
package com.zhihu.matisse.internal.entity;

import android.net.Uri;

/** One picked media item and its mime type (null when the provider does not say). */
public class Item {
    public final String mimeType;
    private final Uri uri;

    public Item(Uri uri, String mimeType) { this.uri = uri; this.mimeType = mimeType; }
    public Uri getContentUri() { return uri; }
}
