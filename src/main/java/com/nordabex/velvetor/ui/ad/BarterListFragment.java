/*
 * Shows a paged, searchable list of ads of one type, products or services, and hands the ad the
 * user taps to a static BarterSelectedObserver as a JSON string. onViewCreated wires up the search
 * box, the type switch popup, the close button and the list adapter. onActivityCreated runs after
 * it, gets AdBarterListViewModel and pushes each new PagedList into that adapter. Search submits,
 * swipe refreshes and type picks all go through refresh, which sends the stored filter and
 * currentAdType to the view model. The popupWindow field is null whenever the type popup is
 * closed, and the arrow icon on the switch follows that state.
 */
package com.nordabex.velvetor.ui.ad;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.paging.PagedList;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.lib.LinearLayoutManagerFix;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.model.datasource.BasePageKeyedDataSource;
import com.nordabex.velvetor.model.datasource.MyAdsListDataSource;
import com.nordabex.velvetor.ui.VelvetorLoadingRecyclerView;
import com.nordabex.velvetor.ui.VelvetorSearchView;
import com.nordabex.velvetor.ui.base.BaseRecyclerAdapterCallback;
import com.nordabex.velvetor.ui.base.FinishedLoadingCallback;
import com.nordabex.velvetor.ui.list.AdListRecyclerAdapter;
import com.nordabex.velvetor.utils.XTAppCompatImageView;

public class BarterListFragment extends Fragment implements BaseRecyclerAdapterCallback<XTAd>, FinishedLoadingCallback {

    private AdBarterListViewModel adViewModel;

    private AdListRecyclerAdapter mRecyclerAdapter;
	private VelvetorLoadingRecyclerView mRecyclerView;
    private VelvetorSearchView textFilter;

    private RelativeLayout toolbar;
    /**
     * Last submitted query; it stays null until the first search, and swipe-to-refresh and type
     * changes reuse it.
     */
    private String mSearchTextFilter;

    private AppCompatButton adTypeSwitch;

    /**
     * Non-null only while the type popup exists; both the dismiss listener and the switch handler
     * reset it to null, so the next click builds a fresh popup.
     */
    private PopupWindow popupWindow;

    /**
     * Type sent with every refresh and highlighted in the popup; it starts as PRODUCT.
     */
    private AdType currentAdType = AdType.PRODUCT;

    /**
     * Shared by every instance and set through setItemSelectedListener; it must be set before an
     * item is tapped, because onClickItem calls it without a null check.
     */
    static BarterSelectedObserver itemSelectedListener;

    public static BarterListFragment newInstance() {
        BarterListFragment adListFragment = new BarterListFragment();
        Bundle bundle = new Bundle();
        adListFragment.setArguments(bundle);
        return adListFragment;
    }

    @Override
    public void onFinishedLoading() {

    }

    @Override
    public void onFinishLoadingWithError() {

    }

    @Override
    public void onFinishedLoadingWithoutResult() {
        // Acts only when the adapter holds no rows. A filter that is non-null but empty passes no
        // text. A null filter, as before any search, or a non-empty one shows the no-results
        // string.
        if(mRecyclerView.getAdapter().getItemCount() == 0) {
            mRecyclerView.getEmptyView();
            mRecyclerView.showEmptyView();

            if (mSearchTextFilter != null && mSearchTextFilter.isEmpty())
                mRecyclerView.enableNoResult(null, null);
            else
                mRecyclerView.enableNoResult(getContext().getResources().getString(R.string.no_results_ads_available_to_barter), null);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The view model is scoped to this fragment, and the observer below is tied to the view
        // lifecycle, so it stops when the view is destroyed. It uses mRecyclerView and
        // mRecyclerAdapter, which onViewCreated has already set.
        adViewModel = ViewModelProviders.of(this).get(AdBarterListViewModel.class);
        MyAdsListDataSource.setListener(this);
        adViewModel.init();
        adViewModel.getItems().observe(getViewLifecycleOwner(), new Observer<PagedList<XTAd>>() {
            @Override
            public void onChanged(PagedList<XTAd> adList) {
                if(mRecyclerView.isRefreshing()) {
                    mRecyclerView.setRefreshing(false);
                }
                mRecyclerView.getListView().setAlpha(1.0f);
                mRecyclerAdapter.addItems(adList);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.barter_list_fragment, container, false);
    }

	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        adTypeSwitch = (AppCompatButton) view.findViewById(R.id.adtype_switch);
        // The arrow bitmap is loaded once. The closed state shows it turned 180 degrees and the
        // open state shows it as loaded; flipd and flipdInverse are two separate rotated copies
        // that look the same.
        Drawable d = ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.ic_arrow_drop_down_white_24dp, VelveTorApplication.getAppContext().getTheme());
        Drawable flipd = rotateDrawable(d, 180);
        adTypeSwitch.setCompoundDrawablesWithIntrinsicBounds(null, null, flipd, null);
        Drawable flipdInverse = rotateDrawable(d, 180);
        // Three cases: a showing popup is dismissed; a missing one is built and shown; one that
        // exists but is not showing is dismissed and dropped, so the next click builds it again.
        adTypeSwitch.setOnClickListener(v -> {
            if(this.popupWindow != null && this.popupWindow.isShowing()){
                adTypeSwitch.setCompoundDrawablesWithIntrinsicBounds(null, null, flipdInverse, null);
                this.popupWindow.dismiss();
                this.popupWindow = null;
            } else {
                if(this.popupWindow == null) {
                    adTypeSwitch.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                    setupPopupWindow();
                }
                else{
                    adTypeSwitch.setCompoundDrawablesWithIntrinsicBounds(null, null, flipdInverse, null);
                    this.popupWindow.dismiss();
                    this.popupWindow = null;
                }
            }

        });

        textFilter = view.findViewById(R.id.text_filter_search);
        textFilter.setQuerySubmitListener(new VelvetorSearchView.QueryListener() {
            @Override
            public void onQuerySubmit(String query) {
                // refresh gets the query directly, so storing it afterwards does not change this
                // request.
                refresh(query);
                mSearchTextFilter = query;
            }
        });

        toolbar = view.findViewById(R.id.main_toolbar);
        toolbar.setVisibility(View.VISIBLE);

        TextView close = view.findViewById(R.id.close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(popupWindow != null && popupWindow.isShowing()){
                    popupWindow.dismiss();
                }
                // The popup is dismissed first because it is anchored to this fragment's switch
                // button.
                getParentFragmentManager().popBackStack();
            }
        });

        mRecyclerView = view.findViewById(R.id.XTAd_list_recycler);
        mRecyclerView.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads with the last submitted query and the current type.
                refresh(mSearchTextFilter);
            }
        });
        mRecyclerView.setLayoutManager(new LinearLayoutManagerFix(getActivity()));
        mRecyclerAdapter = new AdListRecyclerAdapter(getActivity(), false);
        // Taps on rows come back to onClickItem.
        mRecyclerAdapter.setItemClickListener(this);
        DividerItemDecoration itemDecor = new DividerItemDecoration(mRecyclerView.getContext(), DividerItemDecoration.VERTICAL);
        mRecyclerView.addItemDecoration(itemDecor);
        mRecyclerView.setAdapter(mRecyclerAdapter);
    }

    public void refresh(String searchTextFilter) {
        // Registers this fragment as the data source's static listener again before each refresh,
        // then asks the view model to reload with the given filter and currentAdType.
        BasePageKeyedDataSource.setListener(this);
        adViewModel.refresh(searchTextFilter, currentAdType);
    }

    @Override
    public void onClickItem(int position, XTAd item, View v) {
        // Leaves the list first, then hides its toolbar and passes the ad, serialized with toJSON,
        // to the shared listener.
        getParentFragmentManager().popBackStack();
        toolbar.setVisibility(View.GONE);
        itemSelectedListener.onProductSelected(item.toJSON().toString());
    }

    @Override
    public void onClickInnerViewItem(int position, XTAd item, View v) {
    }

    @Override
    public void onDestroyView() {
        // The popup lives in its own window, so it is dismissed here rather than left showing
        // after the view is gone.
        if(popupWindow != null && popupWindow.isShowing()){
            popupWindow.dismiss();
        }
        popupWindow = null;
        super.onDestroyView();
    }

    public static void setItemSelectedListener(BarterSelectedObserver listener){
        BarterListFragment.itemSelectedListener = listener;
    }

    private void setupPopupWindow(){
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated with no parent, so the PopupWindow alone sizes it: full width, with height
        // fitted to the content.
        View popupView = inflater.inflate(R.layout.adswitch_layout, null);
        int width = ViewGroup.LayoutParams.MATCH_PARENT;
        int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        popupWindow = new PopupWindow(popupView, width, height);

        View dismissView = popupView.findViewById(R.id.ad_switch_outside);
        // The outside area closes the popup, and closing runs the dismiss listener below.
        dismissView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupWindow.dismiss();
            }
        });

        // Every dismissal from any handler ends here: the switch goes back to the rotated arrow,
        // and the field is cleared so later isShowing checks see no popup.
        popupWindow.setOnDismissListener(() -> {
            Drawable d = ResourcesCompat.getDrawable(VelveTorApplication.getAppContext().getResources(), R.drawable.ic_arrow_drop_down_white_24dp, VelveTorApplication.getAppContext().getTheme());
            Drawable flipd = rotateDrawable(d, 180);
            adTypeSwitch.setCompoundDrawablesWithIntrinsicBounds(null, null, flipd, null);
            popupWindow = null;
        });

        RelativeLayout products = popupView.findViewById(R.id.ad_switch_products_container);
        // Picking a type updates the button label and currentAdType before dismissing, so the
        // refresh that follows asks for the new type with the stored filter.
        products.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adTypeSwitch.setText(getString(R.string.products));
                currentAdType = AdType.PRODUCT;
                popupWindow.dismiss();
                refresh(mSearchTextFilter);
            }
        });

        RelativeLayout services = popupView.findViewById(R.id.ad_switch_services_container);
        services.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adTypeSwitch.setText(getString(R.string.services));
                currentAdType = AdType.SERVICE;
                popupWindow.dismiss();
                refresh(mSearchTextFilter);
            }
        });

        TextView productsText = popupView.findViewById(R.id.ad_switch_products_textview);
        TextView servicesText = popupView.findViewById(R.id.ad_switch_services_textview);
        XTAppCompatImageView productsIcon = popupView.findViewById(R.id.ad_switch_products_icon);
        XTAppCompatImageView servicesIcon = popupView.findViewById(R.id.ad_switch_services_icon);

        // Highlights the current type: its icon uses the selected drawable and its label the
        // primary color, while the other type gets the plain icon and dark gray.
        if(currentAdType == AdType.SERVICE){
            productsIcon.setCustomImage(R.drawable.ic_prodotti);
            productsText.setTextColor(getResources().getColor(R.color.VelvetorAdDetailDarkGray));

            servicesIcon.setCustomImage(R.drawable.ic_servizi_selected);
            servicesText.setTextColor(getResources().getColor(R.color.colorPrimary));
        }

        if(currentAdType == AdType.PRODUCT){
            productsIcon.setCustomImage(R.drawable.ic_prodotti_selected);
            productsText.setTextColor(getResources().getColor(R.color.colorPrimary));

            servicesIcon.setCustomImage(R.drawable.ic_servizi);
            servicesText.setTextColor(getResources().getColor(R.color.VelvetorAdDetailDarkGray));
        }

        // Shown directly below the switch, with no offset.
        popupWindow.showAsDropDown(adTypeSwitch, 0, 0);
    }

	/**
	 * Works only on a BitmapDrawable; any other Drawable makes the cast throw ClassCastException.
	 * It copies the bitmap through a rotation matrix into a new bitmap with filtering on, so 180
	 * turns the down arrow upside down, and wraps the result with this fragment's resources.
	 */
	private Drawable rotateDrawable(Drawable drawable, int angle)
    {
        Bitmap arrowBitmap = ((BitmapDrawable)drawable).getBitmap();
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        arrowBitmap = Bitmap.createBitmap(arrowBitmap, 0, 0, arrowBitmap.getWidth(), arrowBitmap.getHeight(), matrix, true);
        return new BitmapDrawable(this.getResources(), arrowBitmap);
    }
}
