/*
 * Represents an item condition for pickers as a numeric key with a localized label; key 0 means
 * new and every other key means used.
 */
package com.nordabex.velvetor.model;

import android.content.Context;

import com.nordabex.velvetor.R;
import com.nordabex.velvetor.application.VelveTorApplication;

import java.util.ArrayList;
import java.util.List;

public class XTCondition implements PickerInterface {

    private int key;

    public String value;

    public XTCondition(int ID, String name) {
        this.key = ID;
        this.value = name;
    }

    /**
     * Only 0 maps to the new label; any other value, such as 1 or 5, gets the used label, read
     * through the application context.
     */
    public XTCondition(int value){
        this.key = value;
        if (value == 0){
            this.value = VelveTorApplication.getAppContext().getString(R.string.new_str);
        }else {
            this.value  = VelveTorApplication.getAppContext().getString(R.string.used_str);
        }

    }

    // PICKER INTERFACE

    public String getId() {
        return String.valueOf(this.key);
    }


    public String getValue(){
        return  this.value;
    }



    /**
     * Builds the picker options in a fixed order, new with key 0 first and used with key 1 second,
     * labelled from the given context.
     */
    public static List<XTCondition> getConditions(Context context){
        List<XTCondition> conditions = new ArrayList<>();
        XTCondition newCond = new XTCondition(0, context.getResources().getString(R.string.new_str));
        XTCondition usedCond = new XTCondition(1, context.getResources().getString(R.string.used_str));
        conditions.add(newCond);
        conditions.add(usedCond);
        return conditions;
    }

    /**
     * True only for key 0, the new condition.
     */
    public boolean getBoolean(){
        if (this.key == 0){
            return true;
        }else {
            return false;
        }
    }

}
