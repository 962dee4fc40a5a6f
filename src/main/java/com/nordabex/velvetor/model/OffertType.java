/*
 * Picker entry for the ad type filter, pairing a numeric id with a title; getAllAdType returns the
 * two fixed choices with localized titles.
 */
package com.nordabex.velvetor.model;

import android.content.Context;

import com.nordabex.velvetor.R;

import java.util.ArrayList;
import java.util.List;

public class OffertType implements PickerInterface {
    public static final int AD_TYPE_ONLY_BARTER = 1;
    public static final int AD_TYPE_ONLY_RENT = 2;
    private long ID;
    public String title;
    public String desc;
    public String mainUrlImage;

    public OffertType(long ID, String title) {
        this.ID = ID;
        this.title = title;
    }

    @Override
    public String getId() {
        // Converts the long id to its decimal string, e.g. 2 becomes "2".
        return String.valueOf(ID);
    }

    public void setID(long ID) {
        this.ID = ID;
    }

    @Override
    public String getValue() {
        return title;
    }

    /**
     * Rent is added first although its id is 2, so a caller reading by position gets rent at index
     * 0 and barter at index 1.
     */
    public static List<OffertType> getAllAdType(Context context) {
        List<OffertType> list = new ArrayList<>();
        list.add(new OffertType(AD_TYPE_ONLY_RENT, context.getResources().getString(R.string.only_rents)));
        list.add(new OffertType(AD_TYPE_ONLY_BARTER, context.getResources().getString(R.string.only_barters)));
        return list;
    }
}
