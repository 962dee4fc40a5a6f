/*
 * Loads chat images into ImageViews through Client.getImage with Picasso callbacks. The network
 * policy depends on whether XTLocalStorageChatImage already holds a file named by the URL's last
 * path segment. After any successful load into a view whose id is R.id.image, a click listener is
 * attached that opens ImageDetailGallery with that single URL, shown through the MainActivity's
 * fragment manager.
 */
package com.nordabex.velvetor.chat.handlers;

import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.stfalcon.chatkit.commons.ImageLoader;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ad.ImageDetailGallery;

import java.util.ArrayList;

public class XTImageLoader implements ImageLoader {
    private final MainActivity mainActivity;
    private Context context;

    public XTImageLoader(MainActivity mainActivity, Context ctx) {
        this.mainActivity = mainActivity;
        this.context = ctx;
    }

    /**
     * The listener replaces any earlier one on the view, so a reused view opens the URL of its
     * latest successful load.
     */
    private void imageSettings(ImageView imageView, final String url){
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList<String> dataList = new ArrayList<>(1);
                dataList.add(url);
                ImageDetailGallery fragment = ImageDetailGallery.newInstance(dataList, context);
                fragment.show(mainActivity.getSupportFragmentManager(),"chatImage");
            }
        });
    }

    @Override
    public void loadImage(final ImageView imageView, final String url, Object payload) {
        final Uri uri = Uri.parse(url);
        // The check compares only the last path segment, so two URLs ending in the same file name
        // count as the same stored file.
        if(XTLocalStorageChatImage.getInstance(imageView.getContext()).fileExist(uri)) {
            // A null policy leaves Picasso's default network behaviour in place.
            Client.getInstance().getImage(uri, imageView, null, new Callback() {
                @Override
                public void onSuccess() {
                    if(imageView.getId() == R.id.image){
                        imageSettings(imageView, url);
                    }
                }

                @Override
                public void onError(Exception e) {
                }
            });
        } else {
            // NetworkPolicy.OFFLINE makes Picasso try its cache without going to the network. Only
            // if that fails does the nested call below fetch again with the default policy.
            Client.getInstance().getImage(uri, imageView, NetworkPolicy.OFFLINE, new Callback() {
                @Override
                public void onSuccess() {
                    if(imageView.getId() == R.id.image){
                        imageSettings(imageView, url);
                    }
                }

                @Override
                public void onError(Exception e) {
                    Client.getInstance().getImage(uri, imageView, null, new Callback() {
                        @Override
                        public void onSuccess() {
                            if(imageView.getId() == R.id.image){
                                imageSettings(imageView, url);
                            }
                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
                }
            });
        }
    }
}
