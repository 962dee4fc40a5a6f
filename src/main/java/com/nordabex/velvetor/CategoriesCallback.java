/*
 * Callback that is handed a list of XTCategory items through onListRequired.
 */
package com.nordabex.velvetor;

import com.nordabex.velvetor.model.XTCategory;

import java.util.List;

public interface CategoriesCallback {
    void onListRequired(List<XTCategory> list);
}
