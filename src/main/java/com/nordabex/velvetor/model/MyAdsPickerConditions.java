/*
 * Picker entry for filtering the user's ads, pairing an int key (published only or
 * expired-renewable only) with a localized label. getConditions builds both options for a picker
 * list, and getId exposes the key as a string to satisfy PickerInterface.
 */
package com.nordabex.velvetor.model;

import android.content.Context;

import com.nordabex.velvetor.R;

import java.util.ArrayList;
import java.util.List;

public class MyAdsPickerConditions implements PickerInterface {
    private final int key;
    public String value;

    public static final int ONLY_PUBLISHED = 0;
    public static final int ONLY_EXPIRED_RENEWABLE = 1;

    @Override
    public String getId() {
        return String.valueOf(key);
    }
    public int getIdInt() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    public MyAdsPickerConditions(int key, String value) {
        this.key = key;
        this.value = value;
    }
    public MyAdsPickerConditions(int key, Context context) {
        this.key = key;
        // Any key other than 0 gets the renewable-expired label, so an unknown key is labeled like
        // ONLY_EXPIRED_RENEWABLE.
        if (key == 0) {
            this.value = context.getResources().getString(R.string.show_only_published);
        } else {
            this.value = context.getResources().getString(R.string.show_only_renewable_expired);
        }


    }

    /**
     * Returns a new list ordered published first, then expired-renewable, with labels resolved
     * from the given context.
     */
    public static List<MyAdsPickerConditions> getConditions(Context context) {
        List<MyAdsPickerConditions> conditions = new ArrayList<>();
        conditions.add(new MyAdsPickerConditions(ONLY_PUBLISHED, context.getResources().getString(R.string.show_only_published)));
        conditions.add(new MyAdsPickerConditions(ONLY_EXPIRED_RENEWABLE, context.getResources().getString(R.string.show_only_renewable_expired)));

        return conditions;

    }


}
