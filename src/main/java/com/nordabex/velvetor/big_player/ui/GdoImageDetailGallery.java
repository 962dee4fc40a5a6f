/*
 * Full-screen dialog that shows a list of image URLs in a horizontal, snapping RecyclerView. It
 * takes its colours from the host GdoActivity's theme manager. newInstance puts the URLs in the
 * arguments, and onCreate prepares the Fresco-backed big-image loader. onViewCreated then reads
 * the host activity and the URLs into static fields and wires the toolbar, the list and the close
 * button. onDestroyView clears the static activity again.
 */
package com.nordabex.velvetor.big_player.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.elyeproj.loaderviewlibrary.LoaderTextView;
import com.github.piasy.biv.BigImageViewer;
import com.github.piasy.biv.loader.fresco.FrescoImageLoader;
import com.github.piasy.biv.view.BigImageView;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.ui.ad.AdDetailGalleryRecyclerAdapter;

import java.util.ArrayList;

public class GdoImageDetailGallery extends DialogFragment {
    private LoaderTextView mImageCount;
    private View mImageCountContainer;
    /**
     * Static, so every gallery instance shares it; it is set in onViewCreated and reset to null in
     * onDestroyView.
     */
    private static GdoActivity mActivity;
    /**
     * Also static: it holds the URL list read by the most recent onViewCreated and replaces any
     * earlier one.
     */
    static ArrayList<String> mUrls;
    private RecyclerView recyclerView;
    private RelativeLayout toolbar;
    protected BigImageView bigImageView;

    /**
     * The URLs go into the arguments bundle; each instance reads them back when its view is
     * created. The hosting activity, read then too, must be a GdoActivity or the cast throws.
     */
    public static GdoImageDetailGallery newInstance(ArrayList<String> url, Activity activity) {
        GdoImageDetailGallery instance = new GdoImageDetailGallery();
        Bundle args = new Bundle();
        args.putStringArrayList("urls", url);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs on every create, before the view is inflated, and binds the viewer's loader to the
        // application context rather than to this dialog.
        BigImageViewer.initialize(FrescoImageLoader.with(VelveTorApplication.getAppContext()));
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.gdo_gallery_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mActivity = (GdoActivity) getActivity();
        // Assumes the arguments came from newInstance; a gallery created any other way has no
        // bundle here.
        mUrls = getArguments().getStringArrayList("urls");
        this.toolbar = (RelativeLayout) view.findViewById(R.id.gdo_image_gallery_toolbar);
        // The toolbar, the close button and the status bar all use the same status-bar colour, so
        // the dialog's top edge looks like one strip.
        this.toolbar.setBackgroundColor(mActivity.getGdoThemeManager().getThemeStatusBar());

        this.mImageCountContainer = view.findViewById(R.id.gdo_image_count_container);
        this.mImageCount = view.findViewById(R.id.gdo_image_count);

        this.recyclerView = (RecyclerView) view.findViewById(R.id.gdo_gallery_recyclerview);
        // Horizontal and not reversed, so the first URL is the leftmost page.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        recyclerView.setAdapter(new AdDetailGalleryRecyclerAdapter(mUrls));
        // The snap helper settles each scroll with one image centred, instead of leaving the list
        // between two images.
        LinearSnapHelper snapHelper = new LinearSnapHelper();
        snapHelper.attachToRecyclerView(recyclerView);

        AppCompatTextView closeButton = (AppCompatTextView) view.findViewById(R.id.close_button);
        closeButton.setBackgroundColor(mActivity.getGdoThemeManager().getThemeStatusBar());
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mActivity.setStatusBarColor(mActivity.getGdoThemeManager().getThemeStatusBar());
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Drops the shared activity reference once the view is gone, so a finished activity is not
        // kept in the static field.
        mActivity = null;
    }

    /* Full screen dialog theme */
    @Override
    public int getTheme() {
        return R.style.GdoFullScreenDialog;
    }
}
