/*
 * Gives the layout resource used as a loading placeholder row.
 */
package com.nordabex.velvetor.ui.base;

public interface GetShimmeringViewHolder {
    int getShimmeringViewHolder();
}
