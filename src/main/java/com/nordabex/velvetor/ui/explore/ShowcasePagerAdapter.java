/*
 * Feeds a ViewPager2 from a list of ready-made fragments: setItems replaces the list and notifies
 * the pager, and createFragment returns the stored instance for each position.
 */
package com.nordabex.velvetor.ui.explore;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.nordabex.velvetor.ui.EmptyFragment;
import com.nordabex.velvetor.ui.ViewPagerInnerFragment;

import java.util.ArrayList;
import java.util.List;

public class ShowcasePagerAdapter extends FragmentStateAdapter {
    public List<ViewPagerInnerFragment> areas = new ArrayList<>();

    public ShowcasePagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    public void setItems(final List<ViewPagerInnerFragment> areas) {
        this.areas.clear();
        this.areas.addAll(areas);
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // An empty list yields an EmptyFragment instead of indexing into the list.
        if (getItemCount() == 0) return EmptyFragment.newInstance();
        return areas.get(position);
    }

    @Override
    public int getItemCount() {
        return areas.size();
    }

}
