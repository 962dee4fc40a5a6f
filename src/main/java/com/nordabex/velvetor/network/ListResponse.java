/*
 * Parses one page of a paginated JSON reply into a typed item list plus paging counts and
 * navigation links. The constructor runs fromJSON at once. It reads items, then _meta, then
 * _links, and hands each item object to the subclass's instantiateItem. Since-id and max-id are
 * not read from JSON; subclasses set them through the package-private setters.
 */
package com.nordabex.velvetor.network;

import com.nordabex.velvetor.model.JSONable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A response for any paginated endpoint.
 * @param <T> the type of the items in the response.
 */
public abstract class ListResponse<T extends JSONable<T>> implements JSONable<ListResponse<T>> {
    private List<T> mItems;


    private long mTotalCount;
    private long mPageCount;
    private long mCurrentPage;
    private long mPerPage;

    private long mSinceId;
    private long mMaxId;

    String nextUrl;
    String prevUrl;
    String selfUrl;

    /**
     * fromJSON, and so instantiateItem, runs before the subclass constructor body. instantiateItem
     * must therefore not depend on fields the subclass initialises.
     */
    public ListResponse(final JSONObject json) {
        fromJSON(json);
    }


    @Override
    public void fromJSON(final JSONObject json) {
        // isNull is true both for a missing key and for JSON null, so either case gives an empty
        // list rather than null.
        try {
            //Parse items
            if (!json.isNull("items")) {
                JSONArray items = json.getJSONArray("items");
                final int length = items.length();
                mItems = new ArrayList<>(length);
                for (int index = 0; index < length; index++) {
                    final JSONObject item = items.getJSONObject(index);
                    // A JSONException here stops parsing. The list keeps the items read so far,
                    // and _meta and _links are skipped, which leaves the counts at 0 and the URLs
                    // null.
                    mItems.add(instantiateItem(item));
                }
            }
            else {
                mItems = new ArrayList<>();
            }

            if (!json.isNull("_meta")) {
                JSONObject meta = json.getJSONObject("_meta");
                parseMeta(meta);
            }

            if (!json.isNull("_links")) {
                JSONObject links = json.getJSONObject("_links");
                // Each link is read independently; an absent one leaves its URL and getter null.
                if (!links.isNull("self")) {
                    selfUrl = links.getJSONObject("self").getString("href");
                }
                if (!links.isNull("prev")) {
                    prevUrl = links.getJSONObject("prev").getString("href");
                }
                if (!links.isNull("next")) {
                    nextUrl = links.getJSONObject("next").getString("href");
                }
            }
        }
        catch (final JSONException ex) {
            ex.printStackTrace();
        }
    }


    public void parseMeta(final JSONObject meta) throws JSONException {
        // optInt and optLong give 0 for missing keys. totalCount goes through optInt, so it is
        // narrowed to int before widening to long.
        mTotalCount = meta.optInt("totalCount");
        mPageCount = meta.optLong("pageCount");
        mCurrentPage = meta.optLong("currentPage");
        mPerPage = meta.optLong("perPage");

    }


    /**
     * To be called in implementations.
     */
    void setSinceId(long sinceId)
    {
        this.mSinceId = sinceId;
    }

    void setMaxId(long maxId)
    {
        this.mMaxId = maxId;
    }

    public long getMaxId() {
        return mMaxId;
    }

    public long getSinceId() {
        return mSinceId;
    }

    /**
     * Returns the internal list itself. It is null only if items is present but is not a JSON
     * array.
     */
    public List<T> getItems() {
        return mItems;
    }

    public long getTotalCount() {
        return mTotalCount;
    }

    public long getPageCount() {
        return mPageCount;
    }

    public long getPage() {
        return mCurrentPage;
    }

    public String getSelfUrl() {
        return selfUrl;
    }

    public String getNextUrl() {
        return nextUrl;
    }

    public String getPrevUrl() {
        return prevUrl;
    }

    public abstract T instantiateItem(final JSONObject json);

    @Override
    public JSONObject toJSON() {
        return null;
    }
}
