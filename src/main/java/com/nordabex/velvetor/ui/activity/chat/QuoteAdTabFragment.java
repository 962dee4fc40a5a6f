/*
 * Lets the user pick an ad to quote in a chat, from two tabs holding the sender's own ads and the
 * receiver's ads. newInstance keeps the two users in static fields, and onActivityCreated reads
 * them to build the tab titles and the two list fragments. So newInstance must run before this
 * fragment reaches onActivityCreated. A tapped ad comes back through onTapOnAd, which closes this
 * screen and forwards the ad to the static listener.
 */
package com.nordabex.velvetor.ui.activity.chat;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.nordabex.velvetor.AdType;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.model.User;
import com.nordabex.velvetor.model.XTAd;
import com.nordabex.velvetor.ui.AdClickedCallback;
import com.nordabex.velvetor.ui.AdTypeListenerFragment;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.OnBackPressed;
import com.nordabex.velvetor.ui.QuoteAdTabAdapter;
import com.nordabex.velvetor.ui.ToolbarHandler;
import com.nordabex.velvetor.ui.list.AdListFragment;
import com.nordabex.velvetor.ui.profile.MyAdsListFragment;

import java.util.ArrayList;
import java.util.List;

public class QuoteAdTabFragment extends AdTypeListenerFragment implements OnBackPressed, AdClickedCallback {

    /**
     * Static, so it is shared by all instances: the latest newInstance call decides the users for
     * any instance created afterwards.
     */
    private static User mSender;
    private static User mReceiver;

    private final List<String> tabsTitles = new ArrayList<>();
    private QuoteAdTabAdapter pagerAdapter;

    public interface QuoteChatCallback {
        void onAdSelected(XTAd ad);
    }

    /**
     * Static and shared across instances; it must be set through setListener before any ad is
     * tapped, since onTapOnAd calls it directly.
     */
    public static QuoteChatCallback listener;

    public void setListener(QuoteChatCallback callback) {
        listener = callback;
    }

    public static QuoteAdTabFragment newInstance(User sender, User receiver) {
        QuoteAdTabFragment fragment = new QuoteAdTabFragment();
        mSender = sender;
        mReceiver = receiver;
        // The users are not stored in the arguments; they live only in the static fields.
        fragment.setArguments(new Bundle());
        return fragment;
    }

    @Override
    public void onStart() {
        super.onStart();
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Clears the host's menu items and switches the toolbar to the ad-type display without the
        // private chat part or right image. onDestroy also resets the right image.
        menu.clear();
        ToolbarHandler toolbarHandler = ((MainActivity) requireActivity()).toolbarHandler;
        toolbarHandler.setAdTypeDisplay();
        toolbarHandler.setPrivateChatPartVisible(false);
        toolbarHandler.removeRightImage();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.quote_ad_tab_fragment, container, false);
    }

    TabLayout tabLayout;
    ViewPager2 viewPager;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tabLayout = view.findViewById(R.id.quoted_ad_tabs);
        viewPager = view.findViewById(R.id.quoted_ad_pager);

        pagerAdapter = new QuoteAdTabAdapter(this);
        viewPager.setAdapter(pagerAdapter);

        // Each tab is labelled from the adapter's title list at its position; that list is filled
        // later, in onActivityCreated.
        new TabLayoutMediator(tabLayout, viewPager, (tab, position) -> tab.setText((CharSequence) pagerAdapter.getTabs().get(position))).attach();
        // Recolours the custom tab text to the primary colour when selected and light gray when
        // not; tabs without a custom view are left alone.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view!=null) {
                    TextView textView = view.findViewById(R.id.custom_tab_textview);
                    textView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                View view = tab.getCustomView();
                if (view!=null) {
                    TextView textView = view.findViewById(R.id.custom_tab_textview);
                    textView.setTextColor(getResources().getColor(R.color.VelvetorAdDetailLightGray));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ((MainActivity) getActivity()).setOnBackPressed(this);
        List<Fragment> fragments = new ArrayList<>();

        tabsTitles.clear();
        // A USER account is titled by its username and any other account type by its store name.
        // Sender comes first and receiver second, matching the fragment order below.
        tabsTitles.add(mSender.accountType == User.AccountType.USER ? mSender.username : mSender.store.store_name);
        tabsTitles.add(mReceiver.accountType == User.AccountType.USER ? mReceiver.username : mReceiver.store.store_name);
        pagerAdapter.setTabs(tabsTitles);

        MyAdsListFragment personalAdList = MyAdsListFragment.newInstance(mSender.getIdLong(), true);
        personalAdList.setIsFromQuoteAdTabFragment();
        personalAdList.setAdTappedCallBack(this);

        AdListFragment receiverListAd = AdListFragment.newInstance(mReceiver.getIdLong(), mReceiver);
        receiverListAd.setIsFromQuoteAdTabFragment();
        receiverListAd.setAdTappedCallBack(this);

        fragments.add(personalAdList);
        fragments.add(receiverListAd);

        pagerAdapter.setFragments(fragments);
        // Tabs and fragments are both handed to the adapter before it is told to refresh the
        // pager.
        pagerAdapter.notifyData(viewPager);


        // Runs after the adapter has its titles and fragments, so getTabAt can find both tabs.
        setupTabs();
    }

    private void setupTabs() {
        for(int i = 0; i < tabsTitles.size()  ; i++) {
            RelativeLayout tab = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab, null);
            TextView textView = tab.findViewById(R.id.custom_tab_textview);
            textView.setText(tabsTitles.get(i));
            // The first tab starts in the selected colour, the others in light gray, matching the
            // pager's initial position of 0.
            if(i == 0) {
                textView.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else
                textView.setTextColor(getResources().getColor(R.color.VelvetorAdDetailLightGray));
            (tabLayout.getTabAt(i)).setCustomView(tab);
        }
    }

    @Override
    public void onTapOnAd(XTAd ad) {
        ((MainActivity) requireActivity()).onBackPressed();
        // The quote screen is popped before the chosen ad is handed to the listener.
        listener.onAdSelected(ad);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity) requireActivity()).toolbarHandler.setRightImage(null);
    }

    @Override
    public void onAdTypeChanged(AdType adType) {

    }

    @Override
    public boolean backPressed() {
        return false;
    }
}
