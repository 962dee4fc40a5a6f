/*
 * Callback that receives a list of categories and an int size.
 */
package com.nordabex.velvetor.ui;

import com.nordabex.velvetor.model.XTCategory;

import java.util.List;

public interface ListCategoriesSubmitCallback {
    void onApplyCategories(final List<XTCategory> xTCategories, int size);
}
