/*
 * Full-screen dialog that lists categories from a paged view model and lets the user tick several.
 * It then returns the selection through ListCategoriesSubmitCallback and dismisses itself. Callers
 * must set the ad type, the previously selected categories and the submit callback before they are
 * needed: createList iterates the previous selection, onActivityCreated passes the ad type to the
 * view model, and the submit button calls the callback. While the view exists the fragment is the
 * static listener of CategoriesDataSource, which reports empty loads through
 * onFinishedLoadingWithoutResult.
 */
package com.nordabex.velvetor.ui.home;

import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.VelvetorLinearLayoutManager;
import com.nordabex.velvetor.model.XTCategory;
import com.nordabex.velvetor.model.datasource.CategoriesDataSource;
import com.nordabex.velvetor.model.viewmodel.CategoryListViewModel;
import com.nordabex.velvetor.ui.ListCategoriesSubmitCallback;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.list.CategoryListRecyclerAdapter;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

import java.util.List;

public class CategoryListFragment extends DialogFragment implements BaseRecyclerAdapterCallback<XTCategory>, FinishedLoadingCallback
{
	public static final String TAG = "com.nordabex.velvetor.ui.home.CategoryListFragment";

	private CategoryListViewModel viewModel;
	private CategoryListRecyclerAdapter mRecyclerAdapter;
	/**
	 * Categories shown as ticked when the list is built. It must be non-null by onViewCreated,
	 * because createList iterates it.
	 */
	private List<XTCategory> previouslySelectedCategories;

	private VelvetorLoadingRecyclerView mRecyclerView;
	private XTAppCompatImageView closeButton;
	private AppCompatButton mSubmit;
	private AppCompatTextView unselectAll;
	private AdType mAdType;
	ListCategoriesSubmitCallback categoriesSubmitCallback;

	public void setCategoriesCallback(ListCategoriesSubmitCallback categoriesSubmitCallback)
	{

		this.categoriesSubmitCallback = categoriesSubmitCallback;
	}

	public static CategoryListFragment newInstance()
	{
		// The arguments bundle is empty; all configuration comes from the setters.
		CategoryListFragment fragment = new CategoryListFragment();
		Bundle args = new Bundle();

		fragment.setArguments(args);
		return fragment;
	}

	public void setAdType(AdType adType)
	{
		this.mAdType = adType;
	}

	@Override
	public void onFinishedLoading()
	{

	}

	@Override
	public void onFinishedLoadingWithoutResult()
	{
		// The empty view with the no_result message appears only when the adapter has no rows, so
		// rows already shown are kept.
		if (mRecyclerView.getAdapter().getItemCount() == 0)
		{
			mRecyclerView.getEmptyView();
			mRecyclerView.showEmptyView();
			mRecyclerView.enableNoResult(VelveTorApplication.getAppContext().getResources().getString(R.string.no_result), null);
		}
	}

	@Override
	public void onFinishLoadingWithError()
	{

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		viewModel = ViewModelProviders.of(this).get(CategoryListViewModel.class);
		// CategoriesDataSource holds this fragment statically; onDestroyView sets it back to null
		// so no loading callback reaches a destroyed view.
		CategoriesDataSource.setListener(this);
		// setAdType must run before this point, or the view model is initialised with a null type.
		viewModel.init(mAdType);

		viewModel.getItems().observe(this, new Observer<PagedList<XTCategory>>()
		{
			@Override
			public void onChanged(PagedList<XTCategory> xtCategories)
			{
				// Each new paged list ends any pending refresh spinner and restores full opacity
				// before the adapter receives the list.
				if (mRecyclerView.isRefreshing())
					mRecyclerView.setRefreshing(false);
				mRecyclerView.getListView().setAlpha(1.0F);
				mRecyclerAdapter.addItems(xtCategories);
			}
		});
	}

	@Override
	public void onDestroyView()
	{
		CategoriesDataSource.setListener(null);
		super.onDestroyView();
	}

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		return inflater.inflate(R.layout.category_list_fragment, container, false);
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
	{
		// The dialog takes the style from getTheme, which makes it full screen.
		return new Dialog(getContext(), this.getTheme())
		{
			@Override
			public void onBackPressed()
			{
				super.onBackPressed();

			}
		};
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState)
	{
		super.onViewCreated(v, savedInstanceState);
		mRecyclerView = v.findViewById(R.id.category_list_recycler);
		mSubmit = v.findViewById(R.id.category_list_send);
		unselectAll = v.findViewById(R.id.category_list_button_reset);
		closeButton = v.findViewById(R.id.category_list_back);

		// Swipe refresh reloads through the view model, although createList then turns the refresh
		// layout off.
		mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				refresh();
			}
		});

		mRecyclerView.setLayoutManager(new VelvetorLinearLayoutManager(getActivity()));
		DividerItemDecoration divider = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
		// The divider drawable is resolved with the application context and its theme, not the
		// dialog's.
		Drawable drawable = ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.divider_1dp, VelveTorApplication.getAppContext().getTheme());
		divider.setDrawable(drawable);
		createList(divider);

		mSubmit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Passes the adapter's selected categories together with its current row count,
				// then closes the dialog.
				categoriesSubmitCallback.onApplyCategories(mRecyclerAdapter.getSelectedCategories(), mRecyclerAdapter.getItemCount());
				dismiss();
			}
		});
		unselectAll.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Each adapter row already in categoriesMap is set to false, and rows never ticked
				// still get no entry. notifyDataSetChanged then redraws every row with the new
				// state.
				for (int i = 0; i < mRecyclerAdapter.getItemCount(); i++)
				{
					if (mRecyclerAdapter.categoriesMap.containsKey(mRecyclerAdapter.getItem(i)))
					{
						mRecyclerAdapter.categoriesMap.remove(mRecyclerAdapter.getItem(i));
						mRecyclerAdapter.categoriesMap.put(mRecyclerAdapter.getItem(i), false);
					}
				}
				mRecyclerAdapter.notifyDataSetChanged();
			}
		});
		closeButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				dismiss();
			}
		});
	}

	private void createList(DividerItemDecoration divider)
	{

		// A new adapter is built each time the view is created. The previous selection is loaded
		// into categoriesMap as true before the adapter is attached.
		mRecyclerAdapter = new CategoryListRecyclerAdapter();
		mRecyclerAdapter.setItemClickListener(this);
		for (XTCategory category : previouslySelectedCategories)
		{
			mRecyclerAdapter.categoriesMap.put(category, true);
		}

		mRecyclerView.addItemDecoration(divider);
		// Pull-to-refresh is turned off for this list.
		mRecyclerView.setRefreshLayoutEnabled(false);
		mRecyclerView.setAdapter(mRecyclerAdapter);
	}

	public void refresh()
	{
		viewModel.refresh();
	}

	@Override
	public void onClickInnerViewItem(int position, XTCategory item, View view)
	{

	}

	@Override
	public void onClickItem(int position, XTCategory item, View view)
	{

	}

	void setPreviouslySelectedCategories(List<XTCategory> previouslySelectedCategories)
	{
		this.previouslySelectedCategories = previouslySelectedCategories;
	}

	@Override
	public int getTheme()
	{
		// onCreateDialog reads this style, so the dialog is built full screen.
		return R.style.FullScreenDialog;
	}
}
