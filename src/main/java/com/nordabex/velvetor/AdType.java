package com.nordabex.velvetor;

import com.nordabex.velvetor.application.VelveTorApplication;
import com.nordabex.velvetor.model.PickerInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Ad kinds with fixed numeric ids 1 and 2, which fromId and getValue depend on.
 */
public enum AdType implements PickerInterface {

    // Declare your enum values:
    PRODUCT(1),
    SERVICE(2);

    // Create a private variable for the id:
    private int _id;

    // Create a constructor for the enum values:
    AdType(int id) {
        this._id=id;
    }

    // Create a "getter" for the int value:
    public int toInt(){
        return _id;
    }

    // Create a method that will return an enum when given the relevant
    // int value:
    public static AdType fromId (int id) {
        // Any id other than 1 or 2 throws IllegalArgumentException.
        switch (id) {
            case 1: return PRODUCT;
            case 2: return SERVICE;
            default:
                throw new IllegalArgumentException("Invalid XTAd type: " + id);
        }
    }

    /*
    * PickerInterface implementation
    * */

    @Override
    public String getId() {
        return String.valueOf(this._id);
    }

    @Override
    public String getValue() {
        // Every id other than 1 gets the service label.
        return this._id==1 ? VelveTorApplication.getAppContext().getString(R.string.product) : VelveTorApplication.getAppContext().getString(R.string.service);
    }

    public static List<AdType> getAdTypes() {
        // Returns a new mutable list in declaration order: PRODUCT, then SERVICE.
        return new ArrayList<>(Arrays.asList(AdType.values()));
    }

}
