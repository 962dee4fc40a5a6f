/*
 * Shows a pager of three child pages (chat roster, deals list, notifications) under a tab strip
 * whose tabs carry a custom view with a title, a badge and a progress bar. onCreate fills the
 * titles and child fragments in matching order and hands both lists to the adapter. onViewCreated
 * then wires the pager, the tab mediator and the listeners, and stores the views in static fields.
 * The static badge helpers and the incoming-message listener reach the tabs through those fields,
 * so they return without effect while no view exists. A live chat message shows a badge on the
 * chat tab unless that page is already on screen.
 */
package com.nordabex.velvetor.ui.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.nordabex.velvetor.R;
import com.nordabex.velvetor.chat.handlers.IncomingMessageChat;
import com.nordabex.velvetor.chat.handlers.XTChatMarkerHandler;
import com.nordabex.velvetor.network.Client;
import com.nordabex.velvetor.tutorial.Coach;
import com.nordabex.velvetor.tutorial.Tutorial;
import com.nordabex.velvetor.ui.MainActivity;
import com.nordabex.velvetor.ui.TabAdapter;
import com.nordabex.velvetor.ui.ViewPagerFragment;
import com.nordabex.velvetor.ui.ViewPagerInnerFragment;
import com.nordabex.velvetor.ui.activity.activity.DealsListFragment;
import com.nordabex.velvetor.ui.activity.chat.RosterFragment;
import com.nordabex.velvetor.ui.activity.notification.NotificationFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.Triple;

import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smackx.delay.DelayInformationManager;
import org.jxmpp.jid.EntityBareJid;

public class ActivityTabFragment extends Fragment implements IncomingMessageChat.OnMessageReceivedListener, ViewPagerFragment {

    /**
     * These are static so the static badge helpers can reach them. They are null until
     * onViewCreated runs, and afterwards hold the views of the fragment whose view was created
     * most recently, until that view is destroyed.
     */
    static public TabLayout tabLayout;
    static public ViewPager2 viewPager;
    /**
     * Created in onCreate and attached to the pager in onViewCreated, so onCreate must have run
     * first.
     */
    private TabAdapter tabAdapter;

    /**
     * Holds the fragment whose onCreate ran last; nothing in this class resets it.
     */
    public static ActivityTabFragment instance;

    /**
     * Index i here matches title i and pager position i, and every entry must implement
     * ViewPagerInnerFragment because onPageSelected casts each one.
     */
    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> tabsTitles = new ArrayList<>();

    /**
     * Used only by MessageReceived to ignore receipt and displayed chat markers, so they raise no
     * badge.
     */
    private final XTChatMarkerHandler xtChatMarkerHandler = new XTChatMarkerHandler();

    /**
     * Arguments are set to an empty bundle; the fragment reads nothing from them.
     */
    public static ActivityTabFragment newInstance() {
        ActivityTabFragment fragment = new ActivityTabFragment();
        Bundle b = new Bundle();
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.activity_tab_fragment, container, false);
    }

    /**
     * Both lists are filled once per fragment instance and in the same order, so title 0 "chat"
     * lines up with RosterFragment at position 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        instance = this;

        // Stays registered from here until onDestroy, so messages can arrive while the view is
        // gone; MessageReceived copes by checking the static views for null.
        IncomingMessageChat.addOnMessageReceived(this);

        tabAdapter = new TabAdapter(this);

        tabsTitles.add(getString(R.string.vc_title_chat));
        tabsTitles.add(getString(R.string.vc_title_activities));
        tabsTitles.add(getString(R.string.vc_title_notifications));

        tabAdapter.setTabs(tabsTitles);

        fragments.add(RosterFragment.newInstance());
        fragments.add(DealsListFragment.newInstance());
        fragments.add(NotificationFragment.newInstance());

        tabAdapter.setFragments(fragments);

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        tabLayout = view.findViewById(R.id.activity_tabs);
        viewPager = view.findViewById(R.id.activity_pager);

        // On each page change, the selected child is told it became visible, and every other child
        // that still reports itself visible is told it is hidden.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);

                // A child that does not implement ViewPagerInnerFragment makes this cast throw
                // ClassCastException.
                ViewPagerInnerFragment selectedFragment = (ViewPagerInnerFragment) fragments.get(position);

                selectedFragment.setVisibilityChanged(true);

                for(Fragment fragment : fragments){
                    ViewPagerInnerFragment visibleFragment = (ViewPagerInnerFragment) fragment;
                    if(visibleFragment.isVisibleToUser() && fragment != selectedFragment){
                        visibleFragment.setVisibilityChanged(false);
                    }
                }

            }
        });

        viewPager.setAdapter(tabAdapter);

        // TabLayoutMediator needs the pager to have an adapter when attached, so this must follow
        // setAdapter; it calls setupTab once per position to build each custom tab view.
        new TabLayoutMediator(tabLayout, viewPager, this::setupTab).attach();

        tabAdapter.notifyData(viewPager);


        // The selected tab turns primary-coloured and loses its badge, and the unselected one
        // turns light gray. This matches the initial colours that setupTab gives position 0 and
        // the rest.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                final View v = tab.getCustomView();

                // Called before the null check on v because removeBadgeFromTab does its own null
                // checks on the tab and its view.
                removeBadgeFromTab(tab.getPosition());

                if(v != null) {
                    TextView tabTextView = v.findViewById(R.id.custom_tab_textview);
                    tabTextView.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                final View v = tab.getCustomView();

                if(v != null) {
                    TextView tabTextView = v.findViewById(R.id.custom_tab_textview);
                    tabTextView.setTextColor(getResources().getColor(R.color.VelvetorAdDetailLightGray));
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

    }

    /**
     * Reads the static pager, so calling this before onViewCreated or after onDestroyView throws
     * NullPointerException.
     */
    public int getCurrentlySelectedTab(){
        return viewPager.getCurrentItem();
    }

    /**
     * Returns the field itself, so callers share and can change the list the pager callback
     * iterates.
     */
    public List<Fragment> getTabInstances(){
        return fragments;
    }

    /**
     * Applies the same title and colour styling as setupTab to every tab at once; each tab up to
     * the title count must already exist, or getTabAt returns null and setCustomView throws.
     */
    private void setupTabs(){

        int count = tabsTitles.size();

        for (int i=0;i<count;i++){

            @SuppressLint("InflateParams") RelativeLayout tab = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab,null);
            TextView textView = tab.findViewById(R.id.custom_tab_textview);
            textView.setText(tabsTitles.get(i));

            if(i == 0){
                textView.setTextColor(getResources().getColor(R.color.colorPrimary));
            } else {
                textView.setTextColor(getResources().getColor(R.color.VelvetorAdDetailLightGray));
            }

            tabLayout.getTabAt(i).setCustomView(tab);

        }

    }

    /**
     * The view is inflated without a parent because the tab takes it over through setCustomView.
     * For example, position 2 gets the notifications title in light gray, and only position 0
     * starts in the primary colour.
     */
    private void setupTab(TabLayout.Tab tab, int position){

        @SuppressLint("InflateParams") RelativeLayout tabView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.custom_tab,null);

        TextView textView = tabView.findViewById(R.id.custom_tab_textview);
        textView.setText(tabsTitles.get(position));

        if(position == 0){
            textView.setTextColor(getResources().getColor(R.color.colorPrimary));
        } else {
            textView.setTextColor(getResources().getColor(R.color.VelvetorAdDetailLightGray));
        }

        tab.setCustomView(tabView);

    }

    /**
     * Unlike showBadgeOnTab, this checks only the tab layout, so pos must name an existing tab
     * that already has a custom view.
     */
    public static void init(int pos){
        if (tabLayout == null)
            return;
        final View v = tabLayout.getTabAt(pos).getCustomView();
        v.findViewById(R.id.custom_tab_badge).setVisibility(View.VISIBLE);
        tabLayout.getTabAt(pos).select();
    }

    /**
     * Returns early when there is no chat tab yet. ClassCastException and NullPointerException
     * from the helper are printed rather than thrown to the caller.
     */
    public void showChatLoading() {

        if(tabLayout == null || tabLayout.getTabAt(0) == null)
            return;

        try {

            setTabChatLoadingVisibility(View.VISIBLE);
        } catch (ClassCastException | NullPointerException e) {
            e.printStackTrace();
        }

    }

    public void hideChatLoading(){
        if(tabLayout == null || tabLayout.getTabAt(0) == null)
            return;

        try {

            setTabChatLoadingVisibility(View.GONE);

        } catch (ClassCastException | NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to the client's last displayed activity when the fragment is detached. If both
     * are null, the instanceof check fails, and building the message throws NullPointerException,
     * which the public callers catch. The change is posted to the UI thread, so callers may be on
     * any thread.
     */
    private void setTabChatLoadingVisibility(int visibility) throws ClassCastException, IllegalArgumentException {

        // View.INVISIBLE and any other value are rejected; only the two values the public callers
        // pass are allowed.
        if (visibility != View.GONE && visibility != View.VISIBLE) {
            throw new IllegalArgumentException("visibility must be View.GONE or View.VISIBLE");
        }

        Activity mainActivity = getActivity() == null ? Client.getInstance().getLastActivityDisplayed() : getActivity();

        if (!(mainActivity instanceof MainActivity)) {
            throw new ClassCastException("Impossible set chat load visibility. Class not is MainActivity but " + mainActivity.getClass().getSimpleName());
        }

        View view = getChatTabLoadingBar();

        if (view == null) {
            return;
        }

        mainActivity.runOnUiThread(() -> view.setVisibility(visibility));

    }

    /**
     * Returns the progress bar inside the chat tab's custom view, or null when tab 0 or its custom
     * view does not exist yet.
     */
    private View getChatTabLoadingBar() {

        TabLayout.Tab tab = tabLayout.getTabAt(0);
        if (tab == null){
            return null;
        }

        View view = tab.getCustomView();
        if (view == null){
            return null;
        }

        return view.findViewById(R.id.custom_tab_progress);
    }

    /**
     * Static so code without a fragment reference can flag a tab; it does nothing when there is no
     * tab layout, no tab at pos, or no custom view.
     */
    public static void showBadgeOnTab(int pos){

        if (tabLayout == null) {
            return;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(pos);

        if(tab != null) {

            View v = tab.getCustomView();

            if(v != null) {

                View badge = v.findViewById(R.id.custom_tab_badge);
                badge.setVisibility(View.VISIBLE);

            }

        }

    }

    /**
     * Mirror of showBadgeOnTab with the same null checks; the tab selection listener also calls
     * it, so selecting a tab clears its badge.
     */
    public static void removeBadgeFromTab(int pos){

        if (tabLayout == null) {
            return;
        }

        TabLayout.Tab tab = tabLayout.getTabAt(pos);

        if(tab != null) {

            View v = tab.getCustomView();

            if(v != null) {

                View badge = v.findViewById(R.id.custom_tab_badge);
                badge.setVisibility(View.GONE);

            }

        }

    }

    //Singleton
    public static ActivityTabFragment getInstance(){
        return instance;
    }

    /**
     * Delivery receipts, displayed markers and delayed stanzas return at once, so only live
     * messages reach the badge logic.
     */
    @Override
    public void MessageReceived(EntityBareJid from, Message message) {

        if (xtChatMarkerHandler.isReceived(message) || xtChatMarkerHandler.isDisplayed(message) || DelayInformationManager.isDelayedStanza(message)) {

            return;
        }

        if (getActivity() == null) {
            return;
        }

        // The static field is copied into a local, so the posted runnable uses the layout checked
        // here even if onDestroyView nulls the field before it runs.
        final TabLayout tabs = tabLayout;
        if (viewPager == null || tabs == null) {
            return;
        }

        // Position 0 is the chat page; when it is showing, the user already sees the message, so
        // no badge is set.
        if (viewPager.getCurrentItem() == 0){
            return;
        }

        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View v = tabs.getTabAt(0).getCustomView();
                v.findViewById(R.id.custom_tab_badge).setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Finds the child by the tag "f" followed by the current position. If no child has that tag,
     * requireNonNull throws NullPointerException.
     */
    @Override
    public Fragment currentlySelectedTab() {
        Fragment fragment = getChildFragmentManager().findFragmentByTag("f" + viewPager.getCurrentItem());
        Objects.requireNonNull(fragment);
        return fragment;
    }

    /**
     * The tab layout's first child is read as the container of the tab views. Its children 0 to 2
     * anchor the chat, deals and notifications tooltips in tab order.
     */
    public void showTutorial(){
        // Posted so the tab child views are laid out before they are read.
        tabLayout.post(() -> {
            ViewGroup parent = (ViewGroup) tabLayout.getChildAt(0);
            List<Triple<View, Coach.TextPosition, String>> tutorials = new ArrayList<>();

            tutorials.add(new Triple<>(parent.getChildAt(0), Coach.TextPosition.BELOW, getString(R.string.tooltip_activity_chat_step)));
            tutorials.add(new Triple<>(parent.getChildAt(1), Coach.TextPosition.BELOW, getString(R.string.tooltip_activity_deals_step)));
            tutorials.add(new Triple<>(parent.getChildAt(2), Coach.TextPosition.BELOW, getString(R.string.tooltip_activity_notifications_step)));

            Coach.INSTANCE.showTutorials(requireActivity(), Tutorial.ACTIVITY, tutorials, null, null);
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * The static views are cleared only if they still belong to this fragment's layout, so views
     * that a newer instance stored there are kept.
     */
    @Override
    public void onDestroyView() {
        View view = getView();
        if (view != null && tabLayout == view.findViewById(R.id.activity_tabs)) {
            tabLayout = null;
            viewPager = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Added in onCreate.
        IncomingMessageChat.removeOnMessageReceived(this);
    }
}
