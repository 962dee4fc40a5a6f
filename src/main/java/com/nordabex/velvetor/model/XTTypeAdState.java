/*
 * Maps the integer keys 0, 1 and 2 to three ad filter states and back.
 */
package com.nordabex.velvetor.model;

public enum XTTypeAdState {

    TYPE_AD_STATE_SHOW_ALL_ADS(0),
    TYPE_AD_STATE_ONLY_BARTER(1),
    TYPE_AD_STATE_ONLY_RENT(2);

    public final int mKey;

    XTTypeAdState(int key){
        mKey = key;
    }

    /**
     * Reverse of mKey, e.g. 2 gives TYPE_AD_STATE_ONLY_RENT; any key outside 0 to 2 throws
     * IllegalArgumentException.
     */
    static public XTTypeAdState getValue(int key) {
        switch (key) {
            case 0: return TYPE_AD_STATE_SHOW_ALL_ADS;
            case 1: return TYPE_AD_STATE_ONLY_BARTER;
            case 2: return TYPE_AD_STATE_ONLY_RENT;
            default:
                throw new IllegalArgumentException("Invalid key: " + key);
        }
    }

    /**
     * Returns the constant's name rather than its key, e.g. 1 gives "TYPE_AD_STATE_ONLY_BARTER";
     * values outside 0 to 2 throw.
     */
    static public String getKey(int value) {
        switch (value) {
            case 0: return TYPE_AD_STATE_SHOW_ALL_ADS.toString();
            case 1: return TYPE_AD_STATE_ONLY_BARTER.toString();
            case 2: return TYPE_AD_STATE_ONLY_RENT.toString();
            default:
                throw new IllegalArgumentException("Invalid value: " + value);
        }
    }
}
