/*
 * Contract for fragments that set the toolbar themselves and supply its image string.
 */
package com.nordabex.velvetor;

public interface FragmentWithToolbarImage {
    //self implementation
    void selfSetToolbar();
    String getImageForToolbar();
}
