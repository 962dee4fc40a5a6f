package com.nordabex.velvetor.chat.model;

import android.net.Uri;
import android.webkit.URLUtil;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.network.Client;

/**
 * Avatar loader of the chat lists. The cached image is tried first; only if that fails is it
 * fetched from the network. Null or invalid urls show the chat placeholder.
 */
public class XTListImageLoader implements ImageLoader {

    @Override
    public void loadImage(ImageView imageView, @Nullable String url, @Nullable Object payload) {
        if (url != null && URLUtil.isValidUrl(url)) {
            final Uri uri = Uri.parse(url);
            Client.getInstance().getImage(uri, imageView, NetworkPolicy.OFFLINE, new Callback() {
                @Override
                public void onSuccess() {
                }

                @Override
                public void onError(Exception e) {
                    Client.getInstance().getImage(uri, imageView, null, null);
                }
            });
        } else {
            imageView.setImageResource(R.drawable.ic_chat_placeholder);
        }
    }
}
