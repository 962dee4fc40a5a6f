/*
 * Supplies ViewPager2 pages from two parallel lists: the titles passed to setTabs fix the page
 * count, and the fragments passed to setFragments are handed out by position in createFragment.
 * Callers fill both lists with matching lengths, then call notifyData to rebind every page.
 */
package com.nordabex.velvetor.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

public class TabAdapter extends FragmentStateAdapter {

    private final List<String> tabs = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();

    public TabAdapter(final @NonNull Fragment fragment) {
        super(fragment);
    }

    public void setTabs(final List<String> items) {
        tabs.clear();
        tabs.addAll(items);
    }

    /**
     * Returns the live list, so a caller that edits it changes getItemCount directly.
     */
    public List<String> getTabs() {
        return tabs;
    }

    public void setFragments(final List<Fragment> fragments) {
        if (this.fragments != null) {
            this.fragments.clear();
            this.fragments.addAll(fragments);
        }
    }

    public List<Fragment> getFragments() {
        return fragments;
    }

    public void notifyData(final ViewPager2 viewPager2) {
        if (fragments != null && fragments.size() > 0) {
            for (int i = 0; i < getItemCount(); i++) {
                notifyItemChanged(i);
            }
            // A limit equal to the tab count keeps every page alive once created.
            viewPager2.setOffscreenPageLimit(tabs.size());
        }
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // With no tabs the pager gets a placeholder EmptyFragment instead of an index into
        // fragments.
        if (getItemCount() == 0) {
            return EmptyFragment.newInstance();
        } else {
            // Requires fragments to hold at least as many entries as tabs.
            return fragments.get(position);
        }
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }
}
