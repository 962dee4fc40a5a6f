/*
 * Holds one active search filter: a display text, a FilterSpec key, the filterElement that says
 * which kind of filter it is, and the value for that kind. Each constructor fills one kind: a
 * plain element, a category or delivery-method list, a location, or a price range. Every
 * constructor starts priceRange as an empty list, and only the price constructor leaves it
 * non-empty.
 */
package com.nordabex.velvetor.model;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

public class XTFilterView {
	public String 			text;
	public List<Double>		priceRange;
	public Float 			distance;
	/**
	 * Both lists are created at declaration, so they are never null and the list constructor can
	 * addAll into them directly.
	 */
	public List <XTCategory> categoriesFilter = new ArrayList<XTCategory>();
	public List <DeliveryMethod> deliveryMethodsFilter = new ArrayList<DeliveryMethod>();
	public Location location;
	public String  completeTextLocation;
	public TypeFilter type;
    public FilterSpec key;
	public FilterElement filterElement;

	public XTFilterView(String texto,FilterElement  tipoFiltro,FilterSpec key ) {
		priceRange = new ArrayList<Double>(2);
		this.text = texto;
		this.filterElement = tipoFiltro;
        this.key = key;
	}
	

    /**
     * tiposFiltro is cast unchecked to the list type chosen by listType. A list of the wrong
     * element type is copied without error and only fails with ClassCastException when an element
     * is later read as XTCategory or DeliveryMethod.
     */
    public XTFilterView (String texto, List<?> tiposFiltro, ListType listType,FilterSpec key) {
    	priceRange = new ArrayList<Double>(2);
        switch (listType) {
            case category:
                categoriesFilter.addAll((List<XTCategory>)tiposFiltro);
                filterElement=FilterElement.category;
                break;
            case deliveryMethod:
                deliveryMethodsFilter.addAll((List<DeliveryMethod>) tiposFiltro);
                filterElement= FilterElement.deliveryMethods;
                break;

            default:
                new IllegalArgumentException();
                break;
        }
        this.text = texto;
        this.key = key;
    }

	/**
	 * Location filter. completeLocationText and location are stored as given, including null.
	 */
	public XTFilterView(String texto, String completeLocationText, Location location,FilterSpec key ) {
		priceRange = new ArrayList<Double>(2);
		this.text= texto;
		this.completeTextLocation= completeLocationText;
		this.location = location;
		this.filterElement= XTFilterView.FilterElement.location;
        this.key = key;

	}
	
	/**
	 * values must hold at least two entries, and only the first two are copied. For example,
	 * [10.0, 50.0, 99.0] gives priceRange [10.0, 50.0], while a shorter list throws
	 * IndexOutOfBoundsException.
	 */
	public XTFilterView(List<Double> values, String text,FilterSpec key) {
		priceRange = new ArrayList<Double>(2);
		priceRange.add(values.get(0));
		priceRange.add(values.get(1));
		this.text =  text;
		this.filterElement = XTFilterView.FilterElement.priceRange;
        this.key = key;

	}
	
	public static enum TypeFilter { tag, deleteAll};
	public static enum ListType { category, deliveryMethod};

    /**
     * Keys are compared by their id strings, which are all distinct, so this matches exactly when
     * both are the same constant. A null this.key or a null argument throws NullPointerException.
     */
    public boolean hasKey(FilterSpec key){
        return this.key.id.equals(key.id);
    }
	public static enum FilterElement {
		showFrom,
		condition,
		category,
		sellMode,
		textSearch,
		sortBy,
		onlyMyAds,
		location,
		onlyfixedPrice,
        deliveryMethods,
        priceRange;
	}

    public static enum FilterSpec {
        onlyPrivate("only_private"),
        onlyStore("only_store"),
        onlyNew("only_new"),
        onlyUsed("only_used"),
        onlyRent("only_rent"),
        onlyBarter("only_barter"),
        onlyMyAds("onlymyads"),
        category("category"),
        deliveryMethods("delivery_methods"),
        location("location"),
        text("text"),
        onlyFixedPrice("onliFixedPrice"),
        priceRange("price"),
        sortByDate("sortbydate"),
        sortPriceDesc("sortPriceDesc"),
        sortPriceAsc("SortPriceAsc");

        private String id;

        FilterSpec (String id) {
            this.id = id;
        }

        public String getFilterSpec() {
            return this.id;
        }

        /**
         * Only the six only_* ids listed map back to constants. Any other string, including the
         * ids of the remaining constants such as "category", throws IllegalArgumentException, and
         * a null id throws NullPointerException from the string switch.
         */
        public static FilterSpec fromId(String id) {
            switch(id) {
                // Basic filters
                case "only_private": return onlyPrivate;
                case "only_store": return onlyStore;
                case "only_new": return onlyNew;
                case "only_used": return onlyUsed;
                case "only_rent": return onlyRent;
                case "only_barter": return onlyBarter;

                // Not available
                default: throw new IllegalArgumentException("Invalid Filter specifications: " + id);
            }
        }
    }


}
