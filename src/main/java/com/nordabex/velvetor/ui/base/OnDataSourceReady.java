/*
 * Receives the ShowcaseAreaDataSource once it is ready.
 */
package com.nordabex.velvetor.ui.base;

import com.nordabex.velvetor.model.datasource.ShowcaseAreaDataSource;

public interface OnDataSourceReady {
    void onDatasourceReady(ShowcaseAreaDataSource dataSource);
}
