/*
 * A full-screen dialog that shows a list of image URLs as a horizontally scrolling gallery that
 * snaps to each image. newInstance stores the list in the fragment's arguments. onCreate sets up
 * BigImageViewer with a Fresco loader. onViewCreated builds the RecyclerView from those arguments
 * and makes the close button dismiss the dialog. getTheme supplies the full-screen style that the
 * dialog window uses.
 */
package com.nordabex.velvetor.ui.ad;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.fresco.FrescoImageLoader;
import com.github.piasy.biv.view.BigImageView;
import com.nordabex.velvetor.R;

import java.util.ArrayList;

public class ImageDetailGallery extends DialogFragment {
    private RecyclerView recyclerView;
    protected BigImageView bigImageView;
    private View mImageCountContainer;
    private LoaderTextView mImageCount;

    /**
     * The list goes into the arguments bundle, so each instance keeps its own and it survives a
     * restore. The context is not used.
     */
    public static ImageDetailGallery newInstance(ArrayList<String> imageList, Context con) {
        ImageDetailGallery pageFragment = new ImageDetailGallery();
        Bundle arguments = new Bundle();
        // This key must match the one read in onViewCreated; if they differ, the adapter gets a
        // null list.
        arguments.putStringArrayList("image_urls", imageList);
        pageFragment.setArguments(arguments);
        return pageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Initialize BigImageViewer with the Fresco loader before any BigImageView is used
        BigImageViewer.initialize(FrescoImageLoader.with(getActivity().getApplicationContext()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment machinery adds the returned view to its
        // container itself.
        return inflater.inflate(R.layout.ad_detail_gallery_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mImageCountContainer = view.findViewById(R.id.XTAd_gallery_image_count_container);

        mImageCount = view.findViewById(R.id.XTAd_gallery_image_count);

        recyclerView = (RecyclerView) view.findViewById(R.id.ad_detail_gallery_recyclerview);
        // Uses this fragment's own context.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);
        // The adapter gets this instance's list from its arguments.
        AdDetailGalleryRecyclerAdapter adapter = new AdDetailGalleryRecyclerAdapter(getArguments().getStringArrayList("image_urls"));
        recyclerView.setAdapter(adapter);
        // After a scroll or fling, the snap helper settles the list so the item nearest the centre
        // lines up in the middle.
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        // set on clicks
        TextView textClose = view.findViewById(R.id.close_button);
        textClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }


    @Override
    public int getTheme() {
        // DialogFragment reads this style when it creates its dialog, so every instance opens full
        // screen.
        return R.style.FullScreenDialog;
    }
}
