/*
 * Pairs a TypeItem tag with an untyped data object, so the tag is the only thing here that tells
 * which kind of item data holds.
 */
package com.nordabex.velvetor.model;

public class XTItem {
	public enum TypeItem {
		TypeItemAd,
		TypeItemStore,
		TypeItemSell,
		TypeItemPromotion,
		TypeItemShowcase,
		TypeItemShowcaseFollowing,
		TypeItemCluster,
		TypeItemChat,
		TypeItemNotificationCell,
        TypeItemActivity,
        TypeItemProfileFollowing,
		TypeItemStoreSuggested
    };

    public TypeItem type;
	public Object data;

}
