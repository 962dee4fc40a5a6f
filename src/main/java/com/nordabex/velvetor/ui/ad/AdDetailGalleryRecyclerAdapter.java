/*
 * Turns a list of image URL strings into gallery pages, one per URL. onCreateViewHolder builds a
 * new BigImageView for each holder, and onBindViewHolder parses the URL at the bound position and
 * hands it to showImage, so a recycled page just loads another image. The page count is the list
 * size.
 */
package com.nordabex.velvetor.ui.ad;

import android.net.Uri;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.github.piasy.biv.view.BigImageView;

import java.util.ArrayList;

/**
 * Full-screen gallery pages: one zoomable BigImageView per image URL, each as wide and tall as the
 * list. BigImageViewer must be initialized before the first page is bound.
 */
public class AdDetailGalleryRecyclerAdapter extends RecyclerView.Adapter<AdDetailGalleryRecyclerAdapter.ImageViewHolder> {

    private final ArrayList<String> urls;

    public AdDetailGalleryRecyclerAdapter(ArrayList<String> urls) {
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing. A
        // non-null list is kept by reference, not copied.
        this.urls = urls == null ? new ArrayList<String>() : urls;
    }

    @NonNull
    @Override
    public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        BigImageView imageView = new BigImageView(parent.getContext());
        imageView.setLayoutParams(new RecyclerView.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return new ImageViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(@NonNull ImageViewHolder holder, int position) {
        holder.image.showImage(Uri.parse(urls.get(position)));
    }

    @Override
    public int getItemCount() {
        return urls.size();
    }

    static class ImageViewHolder extends RecyclerView.ViewHolder {
        final BigImageView image;

        ImageViewHolder(BigImageView itemView) {
            super(itemView);
            image = itemView;
        }
    }
}
