/*
 * Feeds a ViewPager2 from two parallel lists: tabs sets the page count and fragments supplies the
 * page at each index. Both must therefore be set with equal length before notifyData refreshes the
 * pager. notifyData also sets the offscreen limit to the tab count, which keeps every page alive,
 * or to the default when there are no tabs.
 */
package com.nordabex.velvetor.ui;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

public class QuoteAdTabAdapter extends FragmentStateAdapter {
    private final List<String> tabs = new ArrayList<>();
    private final List<Fragment> fragments = new ArrayList<>();

    public QuoteAdTabAdapter(Fragment fragment) {
        super(fragment);
    }

    public void setTabs(final List<String> tabs) {
        this.tabs.clear();
        this.tabs.addAll(tabs);
    }

    public void setFragments(final List<Fragment> fragments) {
        if (this.fragments != null) {
            this.fragments.clear();
            this.fragments.addAll(fragments);
        }
    }

    /**
     * Returns the internal list itself, so callers see later setTabs changes.
     */
    public List<String> getTabs() {
        return this.tabs;
    }

    public void notifyData(ViewPager2 pager) {
        this.notifyDataSetChanged();
        pager.setOffscreenPageLimit(this.tabs.isEmpty()
                ? ViewPager2.OFFSCREEN_PAGE_LIMIT_DEFAULT : this.tabs.size());
    }

    @NonNull
    @Override
    public Fragment createFragment(int index) {
        if (getItemCount() == 0) {
            return EmptyFragment.newInstance();
        } else {
            return this.fragments.get(index);
        }
    }

    @Override
    public int getItemCount() {
        return this.tabs.size();
    }
}
