/*
 * Hosts the showcase screen: a geo-area selector above a child container that shows
 * MostInterestingFragment when no area is chosen, or a ShowcaseAreaFragment for the chosen area.
 * Picking an area in the bottom sheet only updates the selector and sets shouldReload; the page is
 * swapped by connectionUp, called from the fragment-is-last callback or by connection events.
 * Static state is shared with child fragments: ShowcaseFilterData keeps each area's last search
 * query, and notifyAdTypeChanges lists the children that receive ad-type switches forwarded from
 * onAdTypeChanged. Building the options menu also brings the toolbar ad switch back to the type
 * last forwarded.
 */
package com.nordabex.velvetor.ui.explore;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.connection.ConnectionUtils;
import com.nordabex.velvetor.model.XTGeoarea;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.ui.AdTypeListenerFragment;
import com.nordabex.velvetor.ui.InfoFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.ViewPagerFragment;
import com.nordabex.velvetor.ui.showcase.GeoAreasBottomSheetDialog;
import com.nordabex.velvetor.ui.showcase.InShowCaseFragment;
import com.nordabex.velvetor.ui.view.ShowcaseSelector;
import com.nordabex.velvetor.utils.FragmentsUtils;
import com.nordabex.velvetor.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShowcaseFragment extends AdTypeListenerFragment implements ConnectionUtils.OnConnectionStatusListener, ViewPagerFragment {
    private ShowcaseSelector showcaseSelector;
    private FrameLayout pageContainer;
    private AppCompatTextView showcaseSelectorOuterText;
    /**
     * Keyed by area id cast to int. Being static, saved queries outlive this fragment's views and
     * instances within the process.
     */
    public static HashMap<Integer,String> ShowcaseFilterData;
    /**
     * Ad type last forwarded to the children, stored as its int value; onCreate starts it at
     * PRODUCT.
     */
    private int currentAdType = 0;
    /**
     * True until the first options menu is built, which is when the switch is forced to Products.
     */
    private boolean isFirstTime_AdSwitchSetToProducts = true;
    /**
     * Set by the bottom sheet, true on selection and false on dismissal; the fragment-is-last
     * callback reloads the page only while it is true.
     */
    private boolean shouldReload = true;
    public interface NotifyAdTypeChanges{
        void onAdTypeChanges(AdType adType);
    }

    /**
     * ShowcaseAreaFragment adds itself in onActivityCreated and removes itself in onDestroyView.
     */
    public static List<NotifyAdTypeChanges> notifyAdTypeChanges = new ArrayList<>();

    public static ShowcaseFragment newInstance() {
        ShowcaseFragment fragment = new ShowcaseFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onStart() {
        // Requesting the options menu here makes onCreateOptionsMenu run each time the fragment
        // starts.
        setHasOptionsMenu(true);
        super.onStart();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentAdType = AdType.PRODUCT.toInt();
        ConnectionUtils.getInstance().addConnectionStatusListener(this);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears items added by other fragments before inflating this screen's menu.
        menu.clear();
        inflater.inflate(R.menu.menu_info_box, menu);
        ((MainActivity) requireActivity()).toolbarHandler.removeTitle();
        //ad switch to Products as default
        if (isFirstTime_AdSwitchSetToProducts) {
            isFirstTime_AdSwitchSetToProducts = false;
            if (getCurrentAdType().toInt() != AdType.PRODUCT.toInt())
                ((MainActivity) getActivity()).getAdTypeSwitchContentManager().manualChangeToAdType(AdType.PRODUCT.toInt());
        } else {
            // On later builds, brings the switch back to the type the children last received, so
            // coming back to this screen shows the same type.
            if (getCurrentAdType().toInt() != currentAdType)
                ((MainActivity) getActivity()).getAdTypeSwitchContentManager().manualChangeToAdType(currentAdType);
        }
    }

    @Override
    public void onDestroyOptionsMenu() {
        super.onDestroyOptionsMenu();
        ((MainActivity) requireActivity()).toolbarHandler.removeAdSwitch();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.showcase_fragment, container, false);
    }

    @Override
    public void onViewCreated(final View v, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(v, savedInstanceState);
        // Callback for index 0: when this fragment is not last and a reload is pending, it reloads
        // the page and listens to connection changes again; otherwise it stops listening.
        // Returning null satisfies the Kotlin function type.
        FragmentsUtils.Companion.registerOnFragmentIsLast(this, 0, isLast -> {
            if (!isLast && shouldReload) {
                connectionUp();
                ConnectionUtils.getInstance().addConnectionStatusListener(this);
            } else
                ConnectionUtils.getInstance().removeConnectionStatusListener(this);
            return null;
        });
        // Created once and then kept, because the map is static.
        if (ShowcaseFilterData == null) ShowcaseFilterData = new HashMap<>();
        showcaseSelector = v.findViewById(R.id.explore_showcase_selector);
        showcaseSelectorOuterText = v.findViewById(R.id.explore_showcase_selector_outer_text);
        showcaseSelector.getIcon().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The icon toggles: with no area it opens the picker; with an area it clears it
                // and goes back to the MostInterestingFragment page.
                if (showcaseSelector.getGeoArea() == null)
                    showBottomSheet();
                else {
                    showcaseSelector.setGeoarea(null);
                    handlePageChanges(null);
                    showcaseSelectorOuterText.setText(getString(R.string.showcase_selector_label));
                }
            }
        });
        showcaseSelector.getTextView().setOnClickListener(view -> showBottomSheet());
        pageContainer = v.findViewById(R.id.explore_showcase_page_container);
        handlePageChanges(null);
    }

    /**
     * Scans the child fragments for an existing page. With no selection and no page yet (the first
     * call from onViewCreated), MostInterestingFragment is added. In every other case the
     * container is replaced with the page for the selection, e.g. area X gives
     * ShowcaseAreaFragment.newInstance(X). Each transaction goes onto the back stack under the
     * class name as its tag.
     */
    private void handlePageChanges(final XTGeoarea selection) {
        FragmentManager fragmentManager = getChildFragmentManager();
        boolean fragmentAlreadyAdded = false;
        boolean fragmentAlreadyAddedXT = false;

        List<Fragment> items = fragmentManager.getFragments();
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) instanceof MostInterestingFragment)
                fragmentAlreadyAdded = true;
            if (items.get(i) instanceof ShowcaseAreaFragment)
                fragmentAlreadyAddedXT = true;
        }

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (selection == null && !fragmentAlreadyAdded && !fragmentAlreadyAddedXT) {
            MostInterestingFragment fragment = MostInterestingFragment.newInstance();
            fragmentTransaction.add(pageContainer.getId(), fragment)
                    .addToBackStack("MostInterestingFragment")
                    .commit();
            return;
        }

        Fragment fragment;
        String tag;
        if (selection == null) {
            fragment = MostInterestingFragment.newInstance();
            tag = "MostInterestingFragment";
        } else {
            fragment = ShowcaseAreaFragment.newInstance(selection);
            tag = "ShowcaseAreaFragment";
        }
        fragmentTransaction.replace(pageContainer.getId(), fragment)
                .addToBackStack(tag)
                .commit();
    }

    private void showBottomSheet() {
        // The picker opens with the current area preselected.
        GeoAreasBottomSheetDialog dialog = new GeoAreasBottomSheetDialog(showcaseSelector.getGeoArea(), new GeoAreasBottomSheetDialog.OnAreaSelected() {
            @Override
            public void onAreaSelected(XTGeoarea selectedArea) {
                shouldReload = true;
                showcaseSelector.setGeoarea(selectedArea);
                if (selectedArea == null)
                    showcaseSelectorOuterText.setText(getString(R.string.showcase_selector_label));
                else
                    showcaseSelectorOuterText.setText(getString(R.string.showcase_selector_city_selected));
            }
        }, new GeoAreasBottomSheetDialog.DismissCallback() {
            @Override
            public void onDismissBottomSheet() {
                shouldReload = false;
            }
        });
        dialog.show(getChildFragmentManager(), "GeoAreasBottomSheetDialog");
    }

    /**
     * Used by ShowcaseAreaFragment.refresh, so child reloads follow the selector instead of their
     * own argument.
     */
    XTGeoarea getCurrentlySelectedGeoArea() {
        return showcaseSelector.getGeoArea();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentsUtils.Companion.deregisterOnFragmentIsLast(this);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate.
        ConnectionUtils.getInstance().removeConnectionStatusListener(this);
        super.onDestroy();
    }

    @Override
    public void onAdTypeChanged(AdType type) {
        // Forwards only while the main activity's active fragment is an InShowCaseFragment.
        if (((MainActivity) Client.getInstance().getLastActivityDisplayed()).getActive() instanceof InShowCaseFragment) {
            // Returns early when the stored type already equals the activity's current type;
            // otherwise each registered child reloads and the new type is stored.
            if(currentAdType==getCurrentAdType().toInt()){
                return;
            }
            for (NotifyAdTypeChanges listener : notifyAdTypeChanges) {
                listener.onAdTypeChanges(type);
            }
            currentAdType = type.toInt();
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_info) {
            CharSequence content = getText(R.string.showcase_your_ads_description_and_showcase_your_ads_link);
            InfoFragment infoFragment = InfoFragment.newInstance(getString(R.string.showcase_your_ads), content, R.drawable.ic_showcase, null);
            // Makes the link part of the info text clickable.
            infoFragment.setPartialBodyClickable(getString(R.string.showcase_your_ads_link), "https://www.showcase-app.example");
            new Utils().showInfo(infoFragment, this);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void connectionDown() {

    }

    @Override
    public void connectionUp() {
        // Rebuilds the page for the current selection; a null area gives the
        // MostInterestingFragment page.
        handlePageChanges(showcaseSelector.getGeoArea());
    }

    void setQueryFromShowcaseArea(String query){
        // Requires a selected area, since its id is the map key.
        ShowcaseFilterData.put((int) showcaseSelector.getGeoArea().getId(), query);
    }

    /**
     * Returns "" when no area is selected or the area has no saved query; with area id 7 saved as
     * "bike", it returns "bike".
     */
    String getQueryForShowcaseArea(){
        if(showcaseSelector.getGeoArea()==null) return "";
        int key = (int) showcaseSelector.getGeoArea().getId();
        if (ShowcaseFilterData.containsKey(key)){
            return ShowcaseFilterData.get(key);
        }else return "";
    }

    /**
     * Scans the entries for this area's id and returns "" when none matches.
     */
    String getQueryForSpecificShowcaseArea(XTGeoarea geoarea){
        for (Map.Entry<Integer, String> entry : ShowcaseFilterData.entrySet()) {
            if(entry.getKey().intValue() == geoarea.getId())
                return entry.getValue();
        }
        return "";
    }

    public static void addNotifyAdTypeChangesListener(NotifyAdTypeChanges listener){
        notifyAdTypeChanges.add(listener);
    }

    public static void removeNotifyAdTypeChangesListener(NotifyAdTypeChanges listener){
        notifyAdTypeChanges.remove(listener);
    }

    @Override
    public Fragment currentlySelectedTab() {
        // Treats the last child fragment as the current tab; an empty list makes get throw
        // IndexOutOfBoundsException.
        List<Fragment> fragments = getChildFragmentManager().getFragments();
        return fragments.get(fragments.size()-1);
    }

    private void hideKeyboard() {
        // Falls back to the last displayed activity when detached, and hides the keyboard only if
        // some view holds focus.
        Activity activity = getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Use the currently focused view to grab the correct window token from it.
        if (imm != null && activity.getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
