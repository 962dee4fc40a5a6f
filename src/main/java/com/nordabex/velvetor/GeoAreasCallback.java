/*
 * Callback that is handed a list of XTGeoarea items through onListRequired.
 */
package com.nordabex.velvetor;

import com.nordabex.velvetor.model.XTGeoarea;

import java.util.List;

public interface GeoAreasCallback {
    void onListRequired(List<XTGeoarea> list);
}
