/*
 * Numbered kinds of dynamic link, 1 to 6, with toInt giving the number and fromId mapping it back.
 */
package com.nordabex.velvetor.dynamic_link;

public enum DynamicLinkType {

    EXTERNAL_PATH(1),
    INTERNAL_AD(2),
    INTERNAL_GDO_LIST(3),
    INTERNAL_GDO_MAP(4),
    INTERNAL_GDO_DETAIL(5),
    INTERNAL_GDO_VELVETOR_STORE(6);

    /**
     * Fixed for each constant, so fromId(t.toInt()) returns t for each constant.
     */
    private int _id;

    DynamicLinkType(int id) {
        this._id = id;
    }

    public int toInt() {
        return _id;
    }

    public static DynamicLinkType fromId(int id) {
        switch (id) {
            case 1:
                return DynamicLinkType.EXTERNAL_PATH;
            case 2:
                return DynamicLinkType.INTERNAL_AD;
            case 3:
                return DynamicLinkType.INTERNAL_GDO_LIST;
            case 4:
                return DynamicLinkType.INTERNAL_GDO_MAP;
            case 5:
                return DynamicLinkType.INTERNAL_GDO_DETAIL;
            case 6:
                return DynamicLinkType.INTERNAL_GDO_VELVETOR_STORE;
        }

        // Any id outside 1 to 6, such as 0 or 7, falls back to EXTERNAL_PATH.
        return DynamicLinkType.EXTERNAL_PATH;
    }
}
