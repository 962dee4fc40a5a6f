/*
 * Shows a full-screen form for editing a listing search filter and returns the result as a new
 * XTFilter to the registered FilterCallback. The fragment lifecycle sets the order of work:
 * onCreateView binds the widgets and their listeners, onViewCreated reads the ad type from the
 * arguments and hides the service-irrelevant rows, and onActivityCreated fills the form from the
 * static filter held by ExploreFragment. The category and delivery method pickers report back
 * through onApplyCategories and onApplyDeliveryMethods. Those callbacks update the selection lists
 * and totals that applyFilters later copies into the filter it passes on.
 */
package com.nordabex.velvetor.ui.home;

import android.app.Activity;
import android.location.Address;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.location.VelvetorLocationManager;
import com.nordabex.velvetor.model.DeliveryMethod;
import com.nordabex.velvetor.model.OffertType;
import com.nordabex.velvetor.model.XTCategory;
import com.nordabex.velvetor.model.XTFilter;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.DeliveryMethodsDialogMultipleChoice;
import com.nordabex.velvetor.ui.ListCategoriesSubmitCallback;
import com.nordabex.velvetor.ui.ListDeliveryMethodsSubmitCallback;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.picker.AdTypeFilterDialog;
import com.nordabex.velvetor.ui.picker.PickerDialogInterface;
import com.nordabex.velvetor.ui.view.AutocompleteLocation;
import com.nordabex.velvetor.utils.XTImageView;
import com.nordabex.velvetor.utils.XTRangeSeekBar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements both picker callback interfaces so the category and delivery method dialogs it opens
 * can pass their selections back to this instance.
 */
public class FilterDialogFragment extends DialogFragment implements ListCategoriesSubmitCallback, ListDeliveryMethodsSubmitCallback {

	private static final String TAG = "FilterDialogFragment";
	private static final String FILTERDATA_KEY = "__filterdata";
	/**
	 * Key under which newInstance stores the AdType in the arguments bundle and onViewCreated
	 * reads it back.
	 */
	private static final String ADTYPE_KEY = "__adtype";

	private XTImageView mCategoryIconArrow;
	private AppCompatTextView mResetView;
	private AppCompatTextView mOrderByText;
	private AppCompatTextView mCategoryTextView, mDeliveryMethodsTextView, mAdTypeTextView;
	private View mCategoryContainer, mDeliveryMethodsContainer, mAdTypeContainer;
	private XTRangeSeekBar mSeekBar;
	private FilterCallback mFilterCallback;
	/**
	 * Current category selection. bindFilterData replaces it with a copy of the bound filter's
	 * list, onApplyCategories with the picker's list, and applyFilters passes it by reference into
	 * the new filter.
	 */
	private List<XTCategory> selectedCategories = new ArrayList<>();
	private List<DeliveryMethod> selectedDeliveryMethods = new ArrayList<>();

	//UI
	private SearchView mSearchView;
	private LinearLayoutCompat mConditions;
	private AppCompatTextView mConditionHeader;
	private SwitchCompat mMyAdsSwitch, mPrivateSwitch, mNewSwitch, mUsedSwitch, mOnlyBuyNowSwitch, mStoreSwitch;
	private AutocompleteLocation mLocationFilter;
	private View mLocationIconArrow, mLocationIconClose;
	private TextView mLocationTextFilter;
	private LinearLayoutCompat mOrderByContainer;
	private RelativeLayout mLastContainer;
	private ScrollView mScrollView;

	private View divider_under_only_shipping;
	private View divider_under_conditions;
	private View divider_under_conditions_title;
	private View divider_xtads;
	private View divider_hide_my_ads;

	private View separator_under_seekbar;
	private View separator_under_hide_my_ads;

	//METADATAS
	private XTFilter mFilterData;
	/**
	 * Sort order that applyFilters writes into the filter. It is set by bindFilterData, the sort
	 * picker and resetFilters, and stays null if none of them ran.
	 */
	private XTFilter.SortType orderByType;
	/**
	 * Selected ad type. Null means no ad type filter, and that is also what the "show all" picker
	 * entry maps to.
	 */
	private OffertType offertType;

	/**
	 * These totals come from the pickers along with the selection and are copied into the filter
	 * by applyFilters. They change only when a picker returns a non-empty selection.
	 */
	private int totalCategories;
	private int totalDeliveryMethods;

	/**
	 * Per instance. It is kept in the arguments bundle and read back in onViewCreated.
	 */
	private AdType adType;

	/**
	 * If this is never called, applyFilters still builds the filter and dismisses, but reports it
	 * to no one.
	 */
	public void setFilterCallback(FilterCallback callback) {
		this.mFilterCallback = callback;
	}

	/**
	 * The ad type goes into the arguments bundle, which onViewCreated reads back into the field
	 * that presentCategoryList reads later.
	 */
	static public FilterDialogFragment newInstance(AdType adType) {
		FilterDialogFragment f = new FilterDialogFragment();
		Bundle args = new Bundle();
		args.putSerializable(ADTYPE_KEY, adType);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The filter is read from a static field on ExploreFragment, not from the arguments. This
		// callback runs after onCreateView and onViewCreated, so every widget bindFilterData
		// touches already exists.
		mFilterData = ExploreFragment.mFilterData;

		// With no shared filter, the widgets keep their layout state and the empty-selection
		// labels set in onCreateView.
		if(mFilterData != null) {
			bindFilterData();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.filter_dialog_fragment, container, false);

		mSearchView 					= view.findViewById(R.id.home_filter_search);
		mCategoryTextView 				= view.findViewById(R.id.home_filter_category_text);
		mCategoryContainer 				= view.findViewById(R.id.home_filter_category_container);

		mDeliveryMethodsTextView		= view.findViewById(R.id.home_filter_delivery_methods_text);
		mDeliveryMethodsContainer		= view.findViewById(R.id.home_filter_delivery_methods_container);

		mAdTypeTextView 				= view.findViewById(R.id.home_filter_XTAds);
		mAdTypeContainer 				= view.findViewById(R.id.home_filter_XTAds_container);

		mMyAdsSwitch 					= view.findViewById(R.id.home_filter_my_ads);
		mPrivateSwitch 					= view.findViewById(R.id.home_filter_rent);
		mStoreSwitch 					= view.findViewById(R.id.home_filter_barter);
		mNewSwitch 						= view.findViewById(R.id.home_filter_new);
		mUsedSwitch 					= view.findViewById(R.id.home_filter_used);
		mLocationFilter 				= view.findViewById(R.id.home_filter_location_text_gone);
		mLocationTextFilter 			= view.findViewById(R.id.home_filter_location_text_visible);
		mLocationIconArrow 				= view.findViewById(R.id.home_filter_location_icon_arrow);
		mLocationIconClose 				= view.findViewById(R.id.sell_location_icon_close);
		mOrderByContainer 				= view.findViewById(R.id.home_filter_order_by_container);
		mOrderByText 					= view.findViewById(R.id.home_filter_order_by_text);
		mConditions						= view.findViewById(R.id.home_filter_conditions);
		mConditionHeader 				= view.findViewById(R.id.home_filter_header_condition);
		mOnlyBuyNowSwitch				= view.findViewById(R.id.home_filter_only_buy_now);
		mLastContainer					= view.findViewById(R.id.home_filter_last_container);
		mResetView						= view.findViewById(R.id.home_filter_button_reset);
		mScrollView						= view.findViewById(R.id.home_filter_scrollview);
		mSeekBar						= view.findViewById(R.id.home_filter_price_seekbar);

		mSeekBar.setParentScrollView(mScrollView);

		//DIVIDER init
		divider_under_only_shipping		= view.findViewById(R.id.home_filter_only_shipping_divider);
		divider_under_conditions		= view.findViewById(R.id.home_filter_conditions_divider);
		divider_under_conditions_title	= view.findViewById(R.id.home_filter_conditions_title_divider);
		divider_xtads					= view.findViewById(R.id.home_filter_xtads_divider);
		divider_hide_my_ads				= view.findViewById(R.id.home_filter_my_ads_divider);

		//SEPARATOR LINES
		separator_under_hide_my_ads		= view.findViewById(R.id.home_filter_my_ads_separator);
		separator_under_seekbar			= view.findViewById(R.id.home_filter_seekbar_separator);

		mResetView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				resetFilters();
			}
		});

		view.findViewById(R.id.home_filter_send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				applyFilters();
			}
		});

		view.findViewById(R.id.home_filter_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dismiss();
			}
		});

		// Tapping the background hides the soft keyboard and takes focus off the search box.
		view.findViewById(R.id.main_container).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				hideKeyboard();
			}
		});

		// The used and new switches guard each other: turning one off while the other is already
		// off turns the other back on. For example, with new off, switching used off makes this
		// listener set new on again.
		mUsedSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked && !mNewSwitch.isChecked()) {
					mNewSwitch.setChecked(true);
				}
			}
		});

		mNewSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked && !mUsedSwitch.isChecked()) {
					mUsedSwitch.setChecked(true);
				}
			}
		});

		// The private and store pair has the same guard, so after any change made through these
		// switches at least one of the two stays on.
		mPrivateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked && !mStoreSwitch.isChecked()) {
					mStoreSwitch.setChecked(true);
				}
			}
		});

		mStoreSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(!isChecked && !mPrivateSwitch.isChecked()) {
					mPrivateSwitch.setChecked(true);
				}
			}
		});

		view.findViewById(R.id.home_filter_location).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No location yet: ask for one; otherwise clear the current one
				if(mLocationFilter.getLocation() == null) {
					// Opens the location manager's chooser. On this branch the location passed in
					// is always null.
					VelvetorLocationManager.getInstance()
							.setOnLocationFromProfile(mLocationFilter.getLocation(),
									(MainActivity) getActivity(),
									new VelvetorLocationManager.OnLocationFromDialog() {
										@Override
										public void locationFromDialog(Location location, boolean myPositionClicked) {
											mLocationFilter.setLocation(location);
											try {
												// Reverse-geocodes the chosen point to at most one
												// address. The location is already set above, but
												// the label and icons change only when an address
												// comes back. An IOException is printed and leaves
												// the label unchanged.
												List<Address> addresses = mLocationFilter.getGeocoder().getFromLocation(location.getLatitude(), location.getLongitude(), 1);
												if(addresses.size() > 0) {
													mLocationTextFilter.setText(addresses.get(0).getAddressLine(0));
													mLocationIconArrow.setVisibility(View.GONE);
													mLocationIconClose.setVisibility(View.VISIBLE);
												}
											} catch (IOException e) {
												e.printStackTrace();
											}
										}
									});
				} else {
					// Clearing restores the empty label and swaps the close icon back to the
					// arrow, the same state resetFilters leaves.
					mLocationFilter.clearLocation();
					mLocationTextFilter.setText("");
					mLocationIconArrow.setVisibility(View.VISIBLE);
					mLocationIconClose.setVisibility(View.GONE);
				}
			}
		});

		// Placeholders for empty selections. bindFilterData overwrites them only when the bound
		// filter has items.
		mCategoryTextView.setText(getResources().getString(R.string.empty_categories_string));
		mDeliveryMethodsTextView.setText(getResources().getString(R.string.empty_delivery_methods_string));

		return view;
	}


	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The category picker reads adType, which is assigned below. Clicks can only be delivered
		// after this method returns, so the field is set by then.
		mCategoryContainer.setOnClickListener(v -> presentCategoryList());
		mDeliveryMethodsContainer.setOnClickListener( v -> presentDeliveryMethodList());
		mAdTypeContainer.setOnClickListener(v -> pickerAdTypeFilter(mAdTypeTextView));
		mOrderByContainer.setOnClickListener(v -> pickerOrderByFilter());

		// This expects non-null arguments, which holds when the fragment is built through
		// newInstance.
		adType = (AdType) getArguments().getSerializable(ADTYPE_KEY);

		// For SERVICE, the condition switches and the delivery method row are hidden and the
		// dividers adjusted. The hidden switches still pass their current values into the filter
		// in applyFilters.
		if(adType == AdType.SERVICE) {
			mConditions.setVisibility(View.GONE);
			divider_hide_my_ads.setVisibility(View.VISIBLE);
			divider_under_conditions.setVisibility(View.GONE);
			divider_under_only_shipping.setVisibility(View.GONE);
			mDeliveryMethodsContainer.setVisibility(View.GONE);
		}

	}

	@Override
	public int getTheme() {
		return R.style.FullScreenDialog;
	}

	/**
	 * getActivity() is used without a null check, so this must run while the fragment is attached.
	 * Focus is cleared from the search view even when no view held focus.
	 */
	private void hideKeyboard () {
		// Hide soft keyboard
		InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
		if(inputMethodManager!=null && getActivity().getCurrentFocus() != null) {
			inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		mSearchView.clearFocus();
	}

	private void presentCategoryList() {
		// The picker receives the current selection list and this fragment as its callback, and
		// its result comes back through onApplyCategories. It is shown with the parent fragment
		// manager, so it sits beside this dialog rather than inside it.
		CategoryListFragment fragment = CategoryListFragment.newInstance();

		fragment.setAdType(adType);
		fragment.setPreviouslySelectedCategories(selectedCategories);
		fragment.setCategoriesCallback(FilterDialogFragment.this);
		fragment.show(getParentFragmentManager(), fragment.getClass().getName());
	}

	private void presentDeliveryMethodList() {
		// Shown the same way as the category picker; the chosen methods come back through
		// onApplyDeliveryMethods.
		DeliveryMethodsDialogMultipleChoice fragment = DeliveryMethodsDialogMultipleChoice.Companion.newInstance(true);
		fragment.setPreviouslySelectedDeliveryMethods(selectedDeliveryMethods);
		fragment.setDeliveryMethodsCallback(this);
		fragment.show(getParentFragmentManager(), fragment.getClass().getSimpleName());
	}

	private void pickerAdTypeFilter(final AppCompatTextView textView) {
		// The picker receives the current ad type id, or the literal "NOT INIT" when none is set.
		// "NOT INIT" is also the state after choosing the "show all" entry.
		AdTypeFilterDialog dialog = AdTypeFilterDialog.newInstance(this.offertType == null ? "NOT INIT" : offertType.getId());

		dialog.setCallback(new PickerDialogInterface<OffertType>() {
			@Override
			public void onPositiveButton(OffertType item) {
				textView.setText(item.getValue());
				// "All" is recognised by comparing the shown label with the show_all_ads string.
				// It maps to a null offertType, which means no ad type filter.
				if(item.getValue().equals(getResources().getString(R.string.show_all_ads))) {
					offertType = null;
				} else {
					offertType = item;
				}
			}
		});

		// The choices are a synthetic first entry with id 0 labelled show_all_ads, followed by
		// every type from OffertType.getAllAdType.
		List<OffertType> offertTypes = new ArrayList<>();
		offertTypes.add(new OffertType (0L, getResources().getString(R.string.show_all_ads)));

		for(OffertType offertType : OffertType.getAllAdType(getContext())) {
			offertTypes.add(offertType);
		}

		// show() only commits a fragment transaction, so setData runs before the dialog's views
		// are created.
		dialog.show(getChildFragmentManager(), TAG);
		dialog.setData(offertTypes);
	}

	private void pickerOrderByFilter() {
		// This reads the current sort from mFilterData, or uses DISTANCE when no filter is bound.
		OrderByFilterDialog dialog = OrderByFilterDialog.newInstance(mFilterData != null
				? mFilterData.orderBy.getValue() : XTFilter.SortType.DISTANCE.getValue());

		// The chosen item's string id is parsed back to an int to look up the SortType. A
		// non-numeric id would throw NumberFormatException.
		dialog.setCallback(item -> {
			mOrderByText.setText(item.getValue());
			orderByType = XTFilter.SortType.fromId(Integer.parseInt(item.getId()));
		});

		List sortTypes = new ArrayList<>();
		// Offers every SortType constant, in declaration order.
		Collections.addAll(sortTypes, XTFilter.SortType.class.getEnumConstants());

		dialog.show(getChildFragmentManager(), TAG);
		dialog.setData(sortTypes);
	}

	/**
	 * Returns every control to its default: empty query, DISTANCE sort, no categories, no ad type,
	 * no location, the four condition and seller switches on, my-ads and buy-now off, and a reset
	 * price range. It leaves mFilterData, totalCategories and totalDeliveryMethods as they are, so
	 * a later applyFilters writes the earlier totals.
	 */
	private void resetFilters() {
		mSearchView.setQuery("", false);
		mOrderByText.setText(XTFilter.SortType.DISTANCE.getValue());
		orderByType = XTFilter.SortType.DISTANCE;
		selectedCategories.clear();
		mCategoryTextView.setText(getResources().getString(R.string.empty_categories_string));
		offertType = null;
		mLocationTextFilter.setText("");
		mLocationFilter.clearLocation();
		mLocationIconArrow.setVisibility(View.VISIBLE);
		mLocationIconClose.setVisibility(View.GONE);
		mAdTypeTextView.setText(getResources().getString(R.string.show_all_ads));
		mMyAdsSwitch.setChecked(false);
		// Turning these on does nothing in the mutual guards, which act only when a switch goes
		// off.
		mPrivateSwitch.setChecked(true);
		mStoreSwitch.setChecked(true);
		mNewSwitch.setChecked(true);
		mUsedSwitch.setChecked(true);
		selectedDeliveryMethods = new ArrayList<>();
		mDeliveryMethodsTextView.setText(R.string.empty_delivery_methods_string);
		mSeekBar.reset();
		mOnlyBuyNowSwitch.setChecked(false);
		hideKeyboard();
	}

	private void bindFilterData() {
		// Called only from onActivityCreated, after mFilterData has been checked to be non-null.
		mSearchView.setQuery(mFilterData.text, false);

		// This is a copy of the filter's list, so changes to selectedCategories, including
		// clear() in resetFilters, leave mFilterData.categories as it is.
		selectedCategories = new ArrayList<>(mFilterData.categories);

		if(this.selectedCategories.size() > 0) {
			// The label uses resources from Client's last displayed activity, while
			// onApplyCategories uses this fragment's resources.
			mCategoryTextView.setText(this.mFilterData.getChipStringFromPickerInterfaceList(
					Client.getInstance().getLastActivityDisplayed().getResources(),
					this.mFilterData.categories,
					R.string.filter_item_category));
		}

		// This shares the bound filter's list instead of copying it. This class only ever replaces
		// the reference and never edits that list in place.
		selectedDeliveryMethods = mFilterData.deliveryMethods;

		if(this.selectedDeliveryMethods.size() > 0) {
			mDeliveryMethodsTextView.setText(this.mFilterData.getChipStringFromPickerInterfaceList(
					Client.getInstance().getLastActivityDisplayed().getResources(),
					this.mFilterData.deliveryMethods,
					R.string.delivery_method_label));
		}

		this.offertType = mFilterData.offertType;

		// A null offertType leaves the ad type label at its layout text.
		if(this.offertType != null) {
			mAdTypeTextView.setText(this.offertType.getValue());
		}

		// Each of these setChecked calls runs the mutual-guard listeners from onCreateView
		// whenever a switch changes state.
		mMyAdsSwitch.setChecked(mFilterData.hideMyAds);
		mPrivateSwitch.setChecked(mFilterData.isPrivate);
		mStoreSwitch.setChecked(mFilterData.isStore);
		mNewSwitch.setChecked(mFilterData.isNew);
		mUsedSwitch.setChecked(mFilterData.isUsed);
		orderByType = mFilterData.orderBy;
		mOrderByText.setText(mFilterData.orderBy.getValue());
		mOnlyBuyNowSwitch.setChecked(mFilterData.isFixedPrice);


		// The location row is filled only when the stored filter has a location; otherwise it
		// keeps its empty state.
		if(mFilterData.location != null) {
			mLocationFilter.setLocation(mFilterData.location);
			mLocationTextFilter.setText(mFilterData.locationText);
			mLocationIconArrow.setVisibility(View.GONE);
			mLocationIconClose.setVisibility(View.VISIBLE);
		}

		// A non-empty price range is read as min and max from its first two entries, so a
		// single-entry list would throw IndexOutOfBoundsException.
		if(mFilterData.priceRange.size() > 0) {
			mSeekBar.setValues(mFilterData.priceRange.get(0).doubleValue(), mFilterData.priceRange.get(1).doubleValue());
		}
	}

	private void applyFilters(){
		// A fresh XTFilter is built each time, so the shared ExploreFragment object read in
		// onActivityCreated is not changed here. The selection lists, however, are passed by
		// reference.
		mFilterData = new XTFilter();

		mFilterData.text = mSearchView.getQuery().toString();
		mFilterData.categories = selectedCategories;
		mFilterData.totalCategories = totalCategories;
		mFilterData.offertType = offertType;

		mFilterData.hideMyAds = mMyAdsSwitch.isChecked();
		mFilterData.isPrivate = mPrivateSwitch.isChecked();
		mFilterData.isStore = mStoreSwitch.isChecked();
		mFilterData.isNew = mNewSwitch.isChecked();
		mFilterData.isUsed = mUsedSwitch.isChecked();
		mFilterData.orderBy = orderByType;
		mFilterData.location = mLocationFilter.getLocation();
		// The text is taken from the autocomplete view itself. When bindFilterData restores a
		// filter, it shows this text in the separate visible label.
		mFilterData.locationText = mLocationFilter.getText().toString();

		mFilterData.deliveryMethods = this.selectedDeliveryMethods;
		mFilterData.totalDeliveryMethods = this.totalDeliveryMethods;

		mFilterData.isFixedPrice = mOnlyBuyNowSwitch.isChecked();

		mFilterData.priceRange = mSeekBar.getSelectedPriceRange();

		// The dialog is dismissed before the callback runs, and the callback receives the filter
		// just built.
		dismiss();

		if(this.mFilterCallback != null) {
			this.mFilterCallback.applyFilter(mFilterData);
		}
	}

	/**
	 * Receiver of the finished filter, set through setFilterCallback.
	 */
	public interface FilterCallback {
		void applyFilter(XTFilter data);
	}

	@Override
	public void onApplyCategories(List<XTCategory> categories, int totalCategories) {
		// The picker's list is kept by reference. An empty result restores the placeholder but
		// leaves totalCategories at its earlier value.
		this.selectedCategories = categories;
		if(categories.isEmpty()) {
			mCategoryTextView.setText(VelveTorApplication.getAppContext().getResources().getString(R.string.empty_categories_string));
		} else {

			// This builds the chip text through mFilterData, or a fresh filter when none is bound.
			mCategoryTextView.setText((this.mFilterData != null ? this.mFilterData : new XTFilter()).getChipStringFromPickerInterfaceList(
					getResources(),
					this.selectedCategories,
					R.string.filter_item_category));
			this.totalCategories = totalCategories;
		}
	}

	@Override
	public void onApplyDeliveryMethods(List<DeliveryMethod> deliveryMethods, int totalDeliveryMethods) {
		// Mirrors onApplyCategories: the list is kept by reference, and totalDeliveryMethods
		// changes only for a non-empty selection.
		this.selectedDeliveryMethods = deliveryMethods;
		if(deliveryMethods.isEmpty()) {
			mDeliveryMethodsTextView.setText(VelveTorApplication.getAppContext().getResources().getString(R.string.empty_delivery_methods_string));
		} else {
			mDeliveryMethodsTextView.setText((this.mFilterData != null ? this.mFilterData : new XTFilter()).getChipStringFromPickerInterfaceList(
					getResources(),
					this.selectedDeliveryMethods,
					R.string.delivery_method_label));
			this.totalDeliveryMethods = totalDeliveryMethods;
		}
	}

}
