/*
 * Base for list pickers shown as dialogs. onCreate reads the initial id from the arguments and
 * obtains the adapter from the subclass. setData fills that same adapter, and onViewCreated
 * attaches it to the RecyclerView. The initial index is looked up in onViewCreated, so items must
 * be set before the view is created for the preselection to find them. The arguments must include
 * a DIALOG_INIT string.
 */
package com.nordabex.velvetor.ui.picker;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapter;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;

import java.util.List;

public abstract class BasePickerListDialogFragment<T> extends BasePickerDialogFragment implements BaseRecyclerAdapterCallback<T> {

    /**
     * Returned by getInitIndexFromIdItem when no item matches the initial id.
     */
    public static final int DIALOG_NOT_INIT_INDEX = -1;
    /**
     * Initial id meaning "preselect nothing"; it is compared case-insensitively.
     */
    public static final String DIALOG_NOT_INIT = "NOT INIT";
    public static final String DIALOG_INIT = "DIALOG_INIT";
    private static final String TAG = "BasePickerListDialogFragment";
    protected PickerDialogInterface mCallback;
    protected BaseRecyclerAdapter<T> mAdapter;
    protected int mCurrentPosition;
    private RecyclerView mRecyclerView;
    private String mIdInit;

    public void setCallback(PickerDialogInterface callback) {
        mCallback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mIdInit = getArguments().getString(DIALOG_INIT);
        setAdapter();
    }


    /**
     * Creates the adapter only once, so setData may run before or after onCreate and both share
     * one instance. The click listener is set again on every call.
     */
    private void setAdapter() {
        if (mAdapter == null) {
            mAdapter = getAdapter();
        }
        mAdapter.setItemClickListener(this);
    }

    public void setData(List<T> items) {
        setAdapter();
        mAdapter.addItems(items);
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true); //should improve performance

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);

        int initIndexFromIdItem = getInitIndexFromIdItem(mIdInit);

        // Scrolls only when an id was supplied and a matching item exists. mCurrentPosition keeps
        // the matched index.
        if (!mIdInit.equalsIgnoreCase(DIALOG_NOT_INIT) && initIndexFromIdItem != DIALOG_NOT_INIT_INDEX) {
            mCurrentPosition = initIndexFromIdItem;
            scrollToPosition(initIndexFromIdItem);
        }

    }

    private void scrollToPosition(int index) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // An offset of 0 places the preselected item at the top of the list.
        layoutManager.scrollToPositionWithOffset(index, 0);
    }

    @Override
    public void onClickInnerViewItem(int position, T item, View view) {
    }

    protected abstract BaseRecyclerAdapter<T> getAdapter();

    protected abstract int getInitIndexFromIdItem(String mIdInit);
}
