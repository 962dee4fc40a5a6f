/*
 * Builds a RecyclerView in code and gives it an adapter of geo areas filled by EssentialItems. The
 * adapter's pick callback is routed to the OnAreaSelected passed to the constructor. A pick sets
 * areaPicked, reports the area and dismisses the sheet. onDismiss then reports a dismissal to
 * DismissCallback only when no pick came first. The callbacks live only in fields set by the
 * constructor, so a sheet recreated by the framework has none.
 */
package com.nordabex.velvetor.ui.showcase;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.ui.list.GeoAreasBottomSheetAdapter;
import com.nordabex.velvetor.utils.EssentialItems;

import kotlin.Unit;

/**
 * Bottom sheet to pick the showcase geo area. Picking a row reports it (null for no area) and
 * closes the sheet; closing it without a pick reports the dismissal instead.
 */
public class GeoAreasBottomSheetDialog extends BottomSheetDialogFragment {

    public interface OnAreaSelected {
        void onAreaSelected(@Nullable XTGeoarea selectedArea);
    }

    public interface DismissCallback {
        void onDismissBottomSheet();
    }

    private XTGeoarea currentArea;
    private OnAreaSelected onAreaSelected;
    private DismissCallback dismissCallback;
    /**
     * Set before dismiss() in the pick handler because onDismiss runs after it; without the flag,
     * a pick would also be reported as a dismissal.
     */
    private boolean areaPicked = false;

    /**
     * Used by the framework when it recreates the sheet; without callbacks it closes at once.
     */
    public GeoAreasBottomSheetDialog() {
    }

    public GeoAreasBottomSheetDialog(@Nullable XTGeoarea currentArea, OnAreaSelected onAreaSelected, DismissCallback dismissCallback) {
        this.currentArea = currentArea;
        this.onAreaSelected = onAreaSelected;
        this.dismissCallback = dismissCallback;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a listener a pick would go nowhere, so the sheet closes at once; its
        // dismissCallback is null too, so this close reports nothing.
        if (onAreaSelected == null) {
            dismissAllowingStateLoss();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        // Full width and content height, so the sheet is as tall as its rows.
        recyclerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));

        GeoAreasBottomSheetAdapter adapter = new GeoAreasBottomSheetAdapter(currentArea, area -> {
            areaPicked = true;
            if (onAreaSelected != null) {
                onAreaSelected.onAreaSelected(area);
            }
            dismiss();
            // The adapter takes a Kotlin function returning Unit, so the Java lambda must return
            // Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        recyclerView.setAdapter(adapter);

        // The list stays empty until getAllGeoAreas hands the areas to setItems.
        EssentialItems.INSTANCE.getAllGeoAreas(adapter::setItems);
        return recyclerView;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!areaPicked && dismissCallback != null) {
            dismissCallback.onDismissBottomSheet();
        }
    }
}
