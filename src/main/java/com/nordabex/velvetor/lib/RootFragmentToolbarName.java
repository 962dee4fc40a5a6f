/*
 * Lets a fragment supply the toolbar title that RootFragment shows for it.
 */
package com.nordabex.velvetor.lib;

public interface RootFragmentToolbarName {
    String getRootFragmentToolbarName();
}
