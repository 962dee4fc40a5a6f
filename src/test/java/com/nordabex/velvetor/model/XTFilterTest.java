/*
 * Checks the query map XTFilter.getHashMap builds from a filter's fields: the defaults, one-sided
 * boolean choices with an offer type, a sort order and a category subset, and how the price range
 * bounds are sent. Each test starts from setDefault and sets the public fields directly before
 * reading the map.
 */
package com.nordabex.velvetor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** The query that the explore searches send for a filter (XTFilter.getHashMap). */
@RunWith(RobolectricTestRunner.class)
public class XTFilterTest {

    /**
     * Applies setDefault so each test starts from the baseline the defaults test pins down.
     */
    private static XTFilter defaults() {
        XTFilter filter = new XTFilter();
        filter.setDefault();
        return filter;
    }

    /**
     * Builds a category from JSON as the API would; the query carries the chosen ids joined by
     * commas.
     */
    private static XTCategory category(long id) throws Exception {
        return new XTCategory(new JSONObject().put("id", id).put("name", "c" + id).put("type", 1));
    }

    @Test
    public void defaultsSendOnlyTheOrderAndTheTwoOffSwitches() {
        Map<String, String> expected = new HashMap<>();
        expected.put("text", "");
        expected.put("order_by", "distance");
        expected.put("fixed_price", "0");
        expected.put("hide_my_ads", "0");
        assertEquals(expected, defaults().getHashMap());
    }

    @Test
    public void oneSidedChoicesAndASubsetOfCategoriesAreSentWhileFullSelectionsAreNot() throws Exception {
        XTFilter filter = defaults();
        filter.isPrivate = false;
        filter.isUsed = false;
        filter.offertType = new OffertType(2L, "rent");
        filter.orderBy = XTFilter.SortType.HIGH_TO_LOW;
        filter.categories = Arrays.asList(category(3), category(7));
        filter.totalCategories = 9;
        HashMap<String, String> query = filter.getHashMap();
        assertEquals("2", query.get("account_type"));
        assertEquals("0", query.get("conditions"));
        assertEquals("1", query.get("rent"));
        assertEquals("price_desc", query.get("order_by"));
        assertEquals("3,7", query.get("categories"));

        // With totalCategories equal to the number chosen, two of two, the selection counts as
        // every category and the key is left out.
        filter.totalCategories = 2;
        assertFalse(filter.getHashMap().containsKey("categories"));
    }

    @Test
    public void priceRangeLetsTalkLowerBoundAndOpenTop() {
        XTFilter filter = defaults();
        // A negative lower bound goes out as 0, and an upper bound of 0 also as 0.
        filter.priceRange.addAll(Arrays.asList(-80000.0, 0.0));
        assertEquals("0", filter.getHashMap().get("price_min"));
        assertEquals("0", filter.getHashMap().get("price_max"));

        filter.priceRange.clear();
        // An upper bound of 500000 counts as no ceiling, so price_max is absent while the lower
        // bound keeps its decimal form.
        filter.priceRange.addAll(Arrays.asList(25.0, 500000.0));
        assertEquals("25.0", filter.getHashMap().get("price_min"));
        assertFalse(filter.getHashMap().containsKey("price_max"));

        filter.priceRange.clear();
        // A lower bound of exactly 0 goes out as 0.01, while 200 goes out without decimals.
        filter.priceRange.addAll(Arrays.asList(0.0, 200.0));
        assertEquals("0.01", filter.getHashMap().get("price_min"));
        assertEquals("200", filter.getHashMap().get("price_max"));
    }
}
